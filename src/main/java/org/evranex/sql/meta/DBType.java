/*
 * Lists the database types the code supports and ties each to its SQLDialect, fixed when the
 * constant is created.
 */
package org.evranex.sql.meta;

import org.evranex.sql.dialect.SQLDialect;

/**
 * The supported databases, each with its SQL dialect.
 */
public enum DBType {

	ORACLE(SQLDialect.Oracle), MYSQL(SQLDialect.MySQL), SQLSVR(SQLDialect.SQLServer), SQLLIT(SQLDialect.SQLite), DB2(SQLDialect.DB2);

	private SQLDialect dialect;

	private DBType(SQLDialect dialect) {
		this.dialect = dialect;
	}

	public SQLDialect getSQLDialect() {
		return dialect;
	}
}
