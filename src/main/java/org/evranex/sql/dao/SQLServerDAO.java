package org.evranex.sql.dao;

import java.util.Map;

import org.evranex.sql.data.AbstractSet;

/**
 * SQL Server data access: pages with ROW_NUMBER() in a derived table; the row number column comes
 * after the query's own columns.
 */
public class SQLServerDAO extends SpringDAO {

	/**
	 * ROW_NUMBER needs an ORDER BY: (SELECT 1) keeps the query's own row order.
	 */
	private static final String OVER = "OVER(ORDER BY (SELECT 1))";

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Map<String, Object> params) {
		return RowNumberPaging.getPageSet(this, OVER, set, sql, pageIndex, pageSize, params);
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Object... params) {
		return RowNumberPaging.getPageSet(this, OVER, set, sql, pageIndex, pageSize, params);
	}

	/**
	 * The databaseName property of jdbc:sqlserver://host:port;databaseName=DB, else "dbo".
	 */
	@Override
	protected String getSchema(String url) {
		for (String part : url.split(";")) {
			int i = part.indexOf('=');
			if (i > -1 && "databaseName".equalsIgnoreCase(part.substring(0, i).trim())) {
				return part.substring(i + 1).trim();
			}
		}
		return "dbo";
	}

	/**
	 * The column is named, because the paging wrapper needs named columns in derived tables.
	 */
	@Override
	public java.util.Date getDateTime() {
		return queryDate("select getdate() NOW_TIME");
	}
}
