package org.evranex.sql.dao;

import java.util.Map;

import org.evranex.sql.data.AbstractSet;

/**
 * DB2 data access: pages with ROW_NUMBER() in a derived table; the row number column comes after
 * the query's own columns.
 */
public class Db2DAO extends SpringDAO {

	/**
	 * An empty OVER() numbers the rows in the query's own order.
	 */
	private static final String OVER = "OVER()";

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Map<String, Object> params) {
		return RowNumberPaging.getPageSet(this, OVER, set, sql, pageIndex, pageSize, params);
	}

	@Override
	protected AbstractSet getPageSet(boolean fixed, AbstractSet set, String sql, int pageIndex, int pageSize, Object... params) {
		return RowNumberPaging.getPageSet(this, OVER, set, sql, pageIndex, pageSize, params);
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
