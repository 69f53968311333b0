/*
 * Holds the DataSource given at construction for CLOB handling and adds no operations of its own.
 */
package org.evranex.sql.dao.clob;

import javax.sql.DataSource;

/**
 * Oracle 大数据(CLOB)处理类，保存所用的数据源。
 */
public class OracleClobDAO implements IClobDAO {

	private DataSource dataSource;

	public OracleClobDAO(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
