/*
 * Defines the base of a SQL filter: a name, a priority that orders it within a chain, and the DAO
 * it is bound to, with no-op hooks that subclasses override to inspect or rewrite each parsed
 * statement.
 */
package org.evranex.sql.filter;

import org.evranex.sql.dao.DAO;

/**
 * SQL 过滤器基类 <p>
 *
 * A filter sees every statement a DAO runs, parsed by Druid, through SQLFilterChain. The chain calls
 * doStatementFilter for every statement, then the hook for its kind (insert, update, delete). Each hook
 * returns its argument unchanged unless a subclass overrides it; a filter may change the statement and
 * its parameters in place, or throw SQLValidateException to reject the SQL.
 */
public abstract class SQLFilter {

	private String name;
	private int priority;
	private DAO dao;

	public SQLFilter(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}

	public String getName() {
		return name;
	}

	/**
	 * Filters run in ascending priority order.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Set by SQLFilterChain.addFilter: the DAO this filter works for.
	 */
	public void setDAO(DAO dao) {
		this.dao = dao;
	}

	public DAO getDAO() {
		return dao;
	}

	/**
	 * Called for every statement.
	 */
	public SQLFilterObject doStatementFilter(SQLFilterObject sqlobj) {
		return sqlobj;
	}

	/**
	 * Called by the chain only for an INSERT statement, after this same filter's doStatementFilter
	 * has run on it; the update and delete hooks below follow the same order.
	 */
	public SQLFilterObject doInsertFilter(SQLFilterObject sqlobj) {
		return sqlobj;
	}

	public SQLFilterObject doUpdateFilter(SQLFilterObject sqlobj) {
		return sqlobj;
	}

	public SQLFilterObject doDeleteFilter(SQLFilterObject sqlobj) {
		return sqlobj;
	}

}
