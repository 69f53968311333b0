/*
 * Executable SQL contract: bind a DAO with setDAO, then call execute.
 */
package org.evranex.sql.sql.builder;

import org.evranex.sql.dao.DAO;

public interface ExecutableSQL extends SQL
{
    public Integer execute();

    public DAO getDAO();

    public ExecutableSQL setDAO(DAO dao);

}
