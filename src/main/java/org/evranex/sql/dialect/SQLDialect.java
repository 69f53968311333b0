/*
 * Maps each supported database to the Druid DbType used to parse its SQL and to a name processor.
 */
package org.evranex.sql.dialect;

import com.alibaba.druid.DbType;

/**
 * The SQL dialect of each supported database, with the Druid parser type and the name processor.
 */
public enum SQLDialect {

	MySQL(DbType.mysql), Oracle(DbType.oracle), SQLServer(DbType.sqlserver), SQLite(DbType.sqlite), DB2(DbType.db2);

	private DbType druidType;
	/**
	 * Each constant builds its own DialectProcessor; they all behave alike, as the class holds no
	 * state.
	 */
	private DialectProcessor processor = new DialectProcessor();

	private SQLDialect(DbType druidType) {
		this.druidType = druidType;
	}

	public DbType getDruidType() {
		return druidType;
	}

	public DialectProcessor getDialectProcessor() {
		return processor;
	}

}
