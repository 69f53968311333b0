package org.evranex.sql.dao;

import java.util.Map;

import org.evranex.sql.data.AbstractSet;
import org.evranex.sql.data.DataResultSetExtractor;
import org.evranex.sql.data.DataRowMapper;
import org.evranex.sql.data.DataSet;
import org.evranex.sql.data.RcdResultSetExtractor;
import org.evranex.sql.data.RcdRowMapper;
import org.evranex.sql.data.RcdSet;
import org.evranex.sql.sql.builder.SE;

/**
 * DB2 data access: pages with ROW_NUMBER() in a derived table; the row number column comes after
 * the query's own columns.
 */
public class Db2DAO extends SpringDAO {

	/**
	 * An empty OVER() numbers the rows in the query's own order.
	 */
	private static String pagedSQL(String sql, String begin, String end) {
		return "SELECT * FROM ( SELECT PAGED_QUERY.*,ROW_NUMBER() OVER() PAGED_QUERY_ROWNUM FROM ( " + sql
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
		if (set instanceof RcdSet) {
			njdbcTemplate().query(querySql, filterParameter(params), new RcdResultSetExtractor(new RcdRowMapper((RcdSet) set, begin, getQueryLimit())));
		} else if (set instanceof DataSet) {
			njdbcTemplate().query(querySql, filterParameter(params), new DataResultSetExtractor(new DataRowMapper((DataSet) set, getQueryLimit())));
		}
		set.setPagedSQL(new SE(querySql, params));
		return set;
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, final AbstractSet set, final String sql, int pageIndex, int pageSize, final Object... params) {
		if (pageIndex <= 0) {
			pageIndex = 1;
		}
		final int begin = (pageIndex - 1) * pageSize + 1;
		// first and last row number are appended after the caller's values
		Object[] ps = new Object[params.length + 2];
		System.arraycopy(params, 0, ps, 0, params.length);
		ps[params.length] = begin;
		ps[params.length + 1] = begin + pageSize - 1;
		String querySql = pagedSQL(sql, "?", "?");
		if (set instanceof RcdSet) {
			jdbcTemplate().query(querySql, filterParameter(ps), new RcdResultSetExtractor(new RcdRowMapper((RcdSet) set, begin, getQueryLimit())));
		} else if (set instanceof DataSet) {
			jdbcTemplate().query(querySql, filterParameter(ps), new DataResultSetExtractor(new DataRowMapper((DataSet) set, getQueryLimit())));
		}
		set.setPagedSQL(new SE(querySql, ps));
		return set;
	}

	/**
	 * The currentSchema property of jdbc:db2://host:port/DB:currentSchema=X; else the user name,
	 * DB2's default schema.
	 */
	@Override
	protected String getSchema(String url) {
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
