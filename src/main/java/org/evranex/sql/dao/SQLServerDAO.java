/*
 * Pages SQL Server queries by appending OFFSET and FETCH rather than wrapping the query. pagedSQL
 * wraps only TOP queries, then adds a placeholder ORDER BY unless endsWithOrderBy finds the
 * query's own. Both getPageSet overloads compute the same 0-based offset and pass it with the page
 * size, as named map entries or as trailing positional values.
 */
package org.evranex.sql.dao;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evranex.sql.data.AbstractSet;

/**
 * SQL Server (2012 and later) data access: pages with OFFSET and FETCH after the query's ORDER BY.
 */
public class SQLServerDAO extends SpringDAO {

	private static final Pattern ORDER_BY = Pattern.compile("(?i)\\border\\s+by\\b");

	private static final Pattern TOP = Pattern.compile("(?is)^\\s*select\\s+(distinct\\s+)?top\\b");

	/**
	 * True when the query ends in its own ORDER BY: the last one is outside any parentheses.
	 */
	private static boolean endsWithOrderBy(String sql) {
		Matcher m = ORDER_BY.matcher(sql);
		int last = -1;
		while (m.find()) {
			// m.end() is kept, so the scan below starts right after the last "order by".
			last = m.end();
		}
		if (last < 0) {
			return false;
		}
		// An unmatched ")" after the last ORDER BY means it sat inside parentheses. In "select *
		// from (select a from t order by a) x" the ")" takes depth to -1, giving false. "select a
		// from t order by a" has none, giving true.
		int depth = 0;
		for (char c : sql.substring(last).toCharArray()) {
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * OFFSET and FETCH need an ORDER BY: a query without its own gets ORDER BY (SELECT NULL), which
	 * sets no order. The query is not wrapped, since a derived table may not hold an ORDER BY; only
	 * a TOP query is, as TOP and OFFSET can't stand in one query.
	 */
	private static String pagedSQL(String sql, String offset, String size) {
		// A query starting with SELECT TOP or SELECT DISTINCT TOP is wrapped. Its own ORDER BY
		// then sits inside parentheses, so the outer query gets ORDER BY (SELECT NULL).
		if (TOP.matcher(sql).find()) {
			sql = "SELECT * FROM ( " + sql + "\n ) PAGED_QUERY";
		}
		return sql + (endsWithOrderBy(sql) ? "\n" : "\n ORDER BY (SELECT NULL)") + " OFFSET " + offset + " ROWS FETCH NEXT " + size + " ROWS ONLY";
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Map<String, Object> params) {
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		// pageIndex 2 with pageSize 15 gives begin 16 and offset 15; these names replace any
		// entries already in the caller's map.
		params.put("PAGED_QUERY_OFFSET", begin - 1);
		params.put("PAGED_QUERY_LIMIT", pageSize);
		return fillPageSet(set, pagedSQL(sql, ":PAGED_QUERY_OFFSET", ":PAGED_QUERY_LIMIT"), begin, params);
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Object... params) {
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		// Offset comes first, then size, matching the order of the ? in OFFSET ? ROWS FETCH NEXT ?
		// ROWS ONLY.
		return fillPageSet(set, pagedSQL(sql, "?", "?"), begin, params, begin - 1, pageSize);
	}

	/**
	 * A SQL Server URL names a database, not a schema: the default schema dbo.
	 */
	@Override
	protected String getSchema(String url) {
		return "dbo";
	}

	@Override
	public java.util.Date getDateTime() {
		return queryDate("select getdate() NOW_TIME");
	}
}
