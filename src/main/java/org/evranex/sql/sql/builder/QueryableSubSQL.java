/*
 * Adds the QueryableSQL query methods by passing the builder itself to the DAO set through setDAO,
 * which must be called before any of them.
 */
package org.evranex.sql.sql.builder;

import java.math.BigDecimal;
import java.util.Date;

import org.evranex.sql.data.Rcd;
import org.evranex.sql.data.RcdSet;

/**
 * Base of the builders that are queried through the DAO set on them.
 */
public abstract class QueryableSubSQL extends ExecutableSubSQL implements QueryableSQL
{
    @Override
    public RcdSet query()
    {
	return getDAO().query(this);
    }

    @Override
    public RcdSet queryPage(int pageIndex, int pageSize)
    {
	// The DAO method takes the page size before the page index, the reverse of this method's
	// parameter order.
	return getDAO().queryPage(this, pageSize, pageIndex);
    }

    @Override
    public Rcd record()
    {
	return getDAO().queryRecord(this);
    }

    @Override
    public Integer intValue()
    {
	return getDAO().queryInteger(this);
    }

    @Override
    public String stringValue()
    {
	return getDAO().queryString(this);
    }

    @Override
    public Long longValue()
    {
	return getDAO().queryLong(this);
    }

    @Override
    public Date dateValue()
    {
	return getDAO().queryDate(this);
    }

    @Override
    public BigDecimal bigDecimalValue()
    {
	return getDAO().queryBigDecimal(this);
    }
}
