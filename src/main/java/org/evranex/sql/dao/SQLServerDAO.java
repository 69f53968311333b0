package org.evranex.sql.dao;

import java.util.Map;

import org.evranex.sql.data.AbstractSet;

/**
 * SQL Server data access: pages with ROW_NUMBER() in a derived table; the row number column comes
 * after the query's own columns.
 */
public class SQLServerDAO extends SpringDAO {

	/**
	 * Every derived table has an alias, and ROW_NUMBER needs an ORDER BY: (SELECT 1) keeps the
	 * query's own row order.
	 */
	private static String pagedSQL(String sql, String begin, String end) {
		return "SELECT * FROM ( SELECT PAGED_QUERY.*,ROW_NUMBER() OVER(ORDER BY (SELECT 1)) PAGED_QUERY_ROWNUM FROM ( " + sql
				+ " ) PAGED_QUERY) PAGED_QUERY_OUT WHERE PAGED_QUERY_ROWNUM BETWEEN " + begin + " AND " + end;
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, final AbstractSet set, final String sql, int pageIndex, int pageSize, final Map<String, Object> params) {
		if (pageIndex <= 0) {
			pageIndex = 1;
		}
		// 1-based row numbers: pageIndex 3 with pageSize 10 gives rows 21 to 30.
		final int begin = (pageIndex - 1) * pageSize + 1;
		params.put("PAGED_QUERY_ROW_BEGIN", begin);
		params.put("PAGED_QUERY_ROW_END", begin + pageSize - 1);
		String querySql = pagedSQL(sql, ":PAGED_QUERY_ROW_BEGIN", ":PAGED_QUERY_ROW_END");
		return fillPageSet(set, querySql, begin, params);
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, final AbstractSet set, final String sql, int pageIndex, int pageSize, final Object... params) {
		if (pageIndex <= 0) {
			pageIndex = 1;
		}
		final int begin = (pageIndex - 1) * pageSize + 1;
		return fillPageSet(set, pagedSQL(sql, "?", "?"), begin, params, begin, begin + pageSize - 1);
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
