/*
 * Carries one parsed statement through a filter chain together with its dialect, the SQL text it
 * came from and the shared named-parameter map, and gives typed access to the statement for the
 * insert, update and delete hooks.
 */
package org.evranex.sql.filter;

import java.util.Map;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import org.evranex.sql.dialect.SQLDialect;

/**
 * One parsed statement handed to the filters: the Druid AST, the dialect, the original text and the
 * named parameters. Filters change the AST and the parameter map in place; SQLFilterChain rebuilds
 * the SQL from them.
 */
public class SQLFilterObject {

	private SQLStatement statement;
	private SQLDialect dialect;
	private String sql;
	private Map<String, Object> params;

	public SQLFilterObject(SQLStatement statement, SQLDialect dialect, String sql, Map<String, Object> params) {
		this.statement = statement;
		this.dialect = dialect;
		this.sql = sql;
		this.params = params;
	}

	public SQLStatement getStatement() {
		return statement;
	}

	/**
	 * Read from the dialect on every call, so it always matches getDialect.
	 */
	public DbType getDbType() {
		return dialect.getDruidType();
	}

	public SQLDialect getDialect() {
		return dialect;
	}

	/**
	 * The original SQL text (named-parameter form), as it was before filtering.
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * The named parameters, keyed without the ":".
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * The cast throws ClassCastException unless the statement is an insert; the chain calls the
	 * insert hook only after an instanceof check, and the update and delete getters below rely on
	 * the same check.
	 */
	public SQLInsertStatement getInsertStatement() {
		return (SQLInsertStatement) statement;
	}

	public SQLUpdateStatement getUpdateStatement() {
		return (SQLUpdateStatement) statement;
	}

	public SQLDeleteStatement getDeleteStatement() {
		return (SQLDeleteStatement) statement;
	}

}
