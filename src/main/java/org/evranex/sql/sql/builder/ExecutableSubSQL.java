/*
 * Holds the DAO a builder runs through; execute passes the builder itself to DAO.execute, so
 * setDAO must be called first or getDAO returns null.
 */
package org.evranex.sql.sql.builder;

import org.evranex.sql.dao.DAO;

/**
 * Base of the builders that run through the DAO set on them.
 */
public abstract class ExecutableSubSQL extends SubSQL implements ExecutableSQL
{
    private DAO dao = null;

    @Override
    public Integer execute()
    {
	return getDAO().execute(this);
    }

    @Override
    public DAO getDAO()
    {
	return dao;
    }

    @Override
    public ExecutableSQL setDAO(DAO dao)
    {
	this.dao = dao;
	return this;
    }
}
