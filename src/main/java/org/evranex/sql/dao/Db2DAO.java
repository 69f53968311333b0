/*
 * Builds DB2 paged queries and reads the current schema and the database time. Both getPageSet
 * overloads compute the same 1-based row range and differ only in how the bounds reach
 * fillPageSet: as named entries put into the caller's map, or as values added after the caller's
 * positional ones.
 */
package org.evranex.sql.dao;

import java.util.Map;

import org.evranex.sql.data.AbstractSet;

/**
 * DB2 data access: pages with ROW_NUMBER() in a derived table; the row number column comes after
 * the query's own columns.
 */
public class Db2DAO extends SpringDAO {

	/**
	 * Every derived table has an alias, and the row number column comes after the query's own
	 * columns; an empty OVER() numbers the rows as the derived table returns them.
	 */
	private static String pagedSQL(String sql, String begin, String end) {
		// The caller's query sits two levels deep, so its own columns come first and
		// PAGED_QUERY_ROWNUM is added at the end of each row.
		return "SELECT * FROM ( SELECT PAGED_QUERY.*,ROW_NUMBER() OVER() PAGED_QUERY_ROWNUM FROM ( " + sql
				+ "\n ) PAGED_QUERY) PAGED_QUERY_OUT WHERE PAGED_QUERY_ROWNUM BETWEEN " + begin + " AND " + end;
	}

	/**
	 * 1-based row numbers: pageIndex 3 with pageSize 10 gives rows 21 to 30.
	 */
	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Map<String, Object> params) {
		// A pageIndex of 0 or below counts as page 1. For example, pageIndex 2 with pageSize 20
		// gives begin 21 and end 40.
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		// The caller's map is changed: these two names are added, and any entry already under
		// either name is replaced.
		params.put("PAGED_QUERY_ROW_BEGIN", begin);
		params.put("PAGED_QUERY_ROW_END", begin + pageSize - 1);
		return fillPageSet(set, pagedSQL(sql, ":PAGED_QUERY_ROW_BEGIN", ":PAGED_QUERY_ROW_END"), begin, params);
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Object... params) {
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		// The two bounds follow the caller's values, matching the two ? that pagedSQL places last
		// in the statement.
		return fillPageSet(set, pagedSQL(sql, "?", "?"), begin, params, begin, begin + pageSize - 1);
	}

	/**
	 * The currentSchema property of jdbc:db2://host:port/DB:currentSchema=X; else the user name,
	 * DB2's default schema.
	 */
	@Override
	protected String getSchema(String url) {
		// Splitting on colons and semicolons puts currentSchema=X in a part of its own. The key is
		// compared ignoring case, and the first matching part wins.
		for (String part : url.split("[:;]")) {
			int i = part.indexOf('=');
			if (i > -1 && "currentSchema".equalsIgnoreCase(part.substring(0, i).trim())) {
				return part.substring(i + 1).trim();
			}
		}
		return this.getUserName();
	}

	@Override
	public java.util.Date getDateTime() {
		return queryDate("select current timestamp from sysibm.sysdummy1");
	}
}
