package org.evranex.sql.dao;

import java.util.Map;

import org.evranex.sql.data.AbstractSet;

/**
 * Paging with ROW_NUMBER() in a derived table, for SQLServerDAO and Db2DAO: every derived table has
 * an alias, and the row number column comes after the query's own columns. Row numbers are 1-based:
 * pageIndex 3 with pageSize 10 gives rows 21 to 30.
 */
final class RowNumberPaging {

	private static String pagedSQL(String over, String sql, String begin, String end) {
		return "SELECT * FROM ( SELECT PAGED_QUERY.*,ROW_NUMBER() " + over + " PAGED_QUERY_ROWNUM FROM ( " + sql
				+ " ) PAGED_QUERY) PAGED_QUERY_OUT WHERE PAGED_QUERY_ROWNUM BETWEEN " + begin + " AND " + end;
	}

	static AbstractSet getPageSet(SpringDAO dao, String over, AbstractSet set, String sql, int pageIndex, int pageSize, Map<String, Object> params) {
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		params.put("PAGED_QUERY_ROW_BEGIN", begin);
		params.put("PAGED_QUERY_ROW_END", begin + pageSize - 1);
		return dao.fillPageSet(set, pagedSQL(over, sql, ":PAGED_QUERY_ROW_BEGIN", ":PAGED_QUERY_ROW_END"), begin, params);
	}

	static AbstractSet getPageSet(SpringDAO dao, String over, AbstractSet set, String sql, int pageIndex, int pageSize, Object[] params) {
		int begin = (Math.max(pageIndex, 1) - 1) * pageSize + 1;
		return dao.fillPageSet(set, pagedSQL(over, sql, "?", "?"), begin, params, begin, begin + pageSize - 1);
	}
}
