/*
 * Pages SQLite queries by always wrapping the query in a derived table named PAGED_QUERY and
 * appending LIMIT and OFFSET, so any ORDER BY or LIMIT of the query itself stays inside. Schema
 * and current time have fixed answers.
 */
package org.evranex.sql.dao;

import java.util.Map;

import org.evranex.sql.data.AbstractSet;

/**
 * SQLite data access: pages by wrapping the query in a subquery with LIMIT and OFFSET.
 */
public class SQLiteDAO extends SpringDAO {

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Map<String, Object> params) {
		// The first row number of the page is 1-based, as in OracleDAO; the offset is 0-based.
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		// pageIndex 1 gives offset 0. pageIndex 4 with pageSize 25 gives begin 76 and offset 75.
		// Entries with these names already in the caller's map are replaced.
		params.put("PAGED_QUERY_LIMIT", pageSize);
		params.put("PAGED_QUERY_OFFSET", begin - 1);
		// Wrapped, so a query that already ends in LIMIT still pages.
		String querySql = "select * from ( " + sql + "\n ) PAGED_QUERY limit :PAGED_QUERY_LIMIT offset :PAGED_QUERY_OFFSET";
		return fillPageSet(set, querySql, begin, params);
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Object... params) {
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		// The statement is the same as in the map overload, with positional ?. pageSize and then
		// the offset follow the caller's values, in the order LIMIT ? OFFSET ?.
		return fillPageSet(set, "select * from ( " + sql + "\n ) PAGED_QUERY limit ? offset ?", begin, params, pageSize, begin - 1);
	}

	/**
	 * A SQLite URL (jdbc:sqlite:file) names no schema; the main database is "main".
	 */
	@Override
	protected String getSchema(String url) {
		return "main";
	}

	/**
	 * SQLite returns the local time as text (yyyy-MM-dd HH:mm:ss), parsed by queryDate.
	 */
	@Override
	public java.util.Date getDateTime() {
		return queryDate("select datetime('now','localtime')");
	}
}
