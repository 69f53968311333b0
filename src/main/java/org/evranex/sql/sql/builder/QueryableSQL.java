/*
 * Adds reads to executable SQL: full or paged RcdSet results, a single Rcd, or one value as
 * Integer, String, Long, Date or BigDecimal.
 */
package org.evranex.sql.sql.builder;

import java.math.BigDecimal;
import java.util.Date;

import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;

public interface QueryableSQL extends ExecutableSQL
{
    public RcdSet query();

    public RcdSet queryPage(int pageIndex, int pageSize);

    public Rcd record();

    public Integer intValue();

    public String stringValue();

    public Long longValue();

    public Date dateValue();

    public BigDecimal bigDecimalValue();
}
