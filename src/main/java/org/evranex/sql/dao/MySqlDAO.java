/*
 * Rewrites a query for MySQL or MariaDB paging and reads the database name from the URL. Both
 * getPageSet overloads compute the same page start. They then either run the query unchanged
 * (asIs) or pass it through pagedSQL, which places LIMIT and OFFSET before any trailing locking
 * clause. The bounds go in as named map entries or as positional values after the caller's.
 */
package org.evranex.sql.dao;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evranex.sql.data.AbstractSet;

/**
 * MySQL / MariaDB data access: pages with LIMIT and OFFSET.
 */
public class MySqlDAO extends SpringDAO {

	/**
	 * A LIMIT after the last closing parenthesis, i.e. one that ends the query itself.
	 */
	private static final Pattern TRAILING_LIMIT = Pattern.compile("(?is)\\blimit\\b[^)]*$");

	/**
	 * A locking clause (FOR UPDATE, LOCK IN SHARE MODE) that ends the query; LIMIT must precede it.
	 */
	private static final Pattern TRAILING_LOCK = Pattern.compile("(?is)\\s(for\\s+update|lock\\s+in\\s+share\\s+mode)\\b[^)']*$");

	/**
	 * LIMIT and OFFSET are appended to the query, on a line of their own so that a trailing line
	 * comment leaves them in force. MariaDB drops an ORDER BY inside a derived table
	 * that has no LIMIT, so the query is wrapped in a derived table (alias required) only when it
	 * already ends in LIMIT; its ORDER BY then stays in force.
	 */
	private static String pagedSQL(String sql, String limit, String offset) {
		if (TRAILING_LIMIT.matcher(sql).find()) {
			sql = "select * from ( " + sql + "\n ) PAGED_QUERY";
		}
		Matcher m = TRAILING_LOCK.matcher(sql);
		// With no locking clause, LIMIT goes at the end of the query. With one, as in "select *
		// from t where id=? for update", LIMIT and OFFSET are put before "for update", and the
		// clause follows them.
		int end = m.find() ? m.start() : sql.length();
		return sql.substring(0, end) + "\n limit " + limit + " offset " + offset + sql.substring(end);
	}

	/**
	 * A single-record lookup (fixed) of a query ending in its own LIMIT runs the query as it is (its
	 * first row is the record), since a derived table refuses repeated column names (as of a join).
	 */
	private static boolean asIs(boolean fixed, String sql) {
		return fixed && TRAILING_LIMIT.matcher(sql).find();
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Map<String, Object> params) {
		// The first row number of the page is 1-based, as in OracleDAO; the offset is 0-based.
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		params.put("PAGED_QUERY_LIMIT", pageSize);
		// pageIndex 3 with pageSize 10 gives begin 21, limit 10 and offset 20.
		params.put("PAGED_QUERY_OFFSET", begin - 1);
		// The limit and offset entries are put in the map even when the query runs as it is; that
		// statement then simply has no placeholders for them.
		String querySql = asIs(fixed, sql) ? sql : pagedSQL(sql, ":PAGED_QUERY_LIMIT", ":PAGED_QUERY_OFFSET");
		return fillPageSet(set, querySql, begin, params);
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Object... params) {
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		if (asIs(fixed, sql)) {
			// Run as it is, only the caller's own values are bound.
			return fillPageSet(set, sql, begin, params);
		}
		// Limit comes before offset, matching the order of the two ? that pagedSQL appends.
		return fillPageSet(set, pagedSQL(sql, "?", "?"), begin, params, pageSize, begin - 1);
	}

	/**
	 * The database name in the URL path: jdbc:mysql://host:3306/DB?... (also jdbc:mariadb:).
	 */
	@Override
	protected String getSchema(String url) {
		String s = url;
		int i = s.indexOf("//");
		if (i > -1) {
			s = s.substring(i + 2);
		}
		i = s.indexOf('/');
		if (i < 0) {
			// A URL with no slash after the host has no database name.
			return null;
		}
		s = s.substring(i + 1);
		i = s.indexOf('?');
		if (i > -1) {
			s = s.substring(0, i);
		}
		// An empty path, as in host:3306/?x, also gives null.
		return s.length() == 0 ? null : s;
	}

	@Override
	public java.util.Date getDateTime() {
		return queryDate("select now()");
	}
}
