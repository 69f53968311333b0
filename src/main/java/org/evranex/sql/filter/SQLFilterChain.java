/*
 * Runs a DAO's SQL through its filters: addFilter binds each filter to the DAO and keeps the list
 * ordered, and doFilter parses the named-parameter text with Druid, passes each statement to every
 * filter in turn, then prints the statements back into one SQL. The same parameter map is handed
 * to every statement, so a parameter added while filtering the first statement is already present
 * when later ones are filtered.
 */
package org.evranex.sql.filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import org.evranex.commons.log.Logger;
import org.evranex.sql.dao.DAO;
import org.evranex.sql.dialect.SQLDialect;
import org.evranex.sql.sql.builder.SE;
import org.evranex.sql.sql.builder.SQL;

/**
 * SQL 过滤器链 <p>
 *
 * Holds the filters of one DAO in ascending priority order. Each SQL is parsed in its named-parameter
 * form with the DAO's dialect, every statement goes through the filters, and the SQL is rebuilt from
 * the (possibly changed) statements and parameters.
 */
public class SQLFilterChain {

	private DAO dao;
	private List<SQLFilter> filters = new ArrayList<>();

	/**
	 * Only keeps the DAO: it is called while the DAO is still being built.
	 */
	public SQLFilterChain(DAO dao) {
		this.dao = dao;
	}

	/**
	 * Binds the filter to this chain's DAO and keeps the filters sorted by ascending priority (filters
	 * of equal priority run in the order they were added).
	 */
	public void addFilter(SQLFilter filter) {
		filter.setDAO(dao);
		filters.add(filter);
		// List.sort is stable, so sorting after each add keeps earlier filters ahead of later ones
		// of equal priority; priorities 5, 1, 5 added in that order run as 1, the first 5, then
		// the second 5.
		filters.sort(Comparator.comparingInt(SQLFilter::getPriority));
	}

	/**
	 * Without filters the SQL is returned as it is. SQL that Druid cannot parse also passes unchanged.
	 * Otherwise the result is a new named-parameter SE: the rebuilt text and a copy of the parameters
	 * with those the filters added.
	 */
	public SQL doFilter(SQL sql) {
		if (filters.isEmpty()) return sql;
		String text = sql.getNameParameterSQL();
		Map<String, Object> params = new HashMap<>();
		// Copied into a new map so parameters added by filters never reach the caller's SQL
		// object.
		if (sql.getNameParameters() != null) params.putAll(sql.getNameParameters());
		SQLDialect dialect = dao.getSQLDialect();
		DbType dbType = dialect.getDruidType();
		List<SQLStatement> stmts;
		try {
			stmts = SQLUtils.parseStatements(text, dbType);
		} catch (RuntimeException e) {
			Logger.debug("SQLFilterChain: SQL 无法解析，不做过滤: " + text);
			return sql;
		}
		List<SQLStatement> result = new ArrayList<>();
		for (SQLStatement stmt : stmts) {
			SQLFilterObject sqlobj = new SQLFilterObject(stmt, dialect, text, params);
			for (SQLFilter filter : filters) {
				sqlobj = filter.doStatementFilter(sqlobj);
				SQLStatement st = sqlobj.getStatement();
				// The kind is read from the statement the filter just returned, so a
				// doStatementFilter that returns a different object decides which hook runs.
				if (st instanceof SQLInsertStatement) sqlobj = filter.doInsertFilter(sqlobj);
				else if (st instanceof SQLUpdateStatement) sqlobj = filter.doUpdateFilter(sqlobj);
				else if (st instanceof SQLDeleteStatement) sqlobj = filter.doDeleteFilter(sqlobj);
			}
			result.add(sqlobj.getStatement());
			params = sqlobj.getParams();
		}
		return new SE(SQLUtils.toSQLString(result, dbType), params);
	}

}
