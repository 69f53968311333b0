/*
 * Contract for a component that turns a table name into a query string.
 */
package org.evranex.sql.entity.builder.classbuiler;

public abstract class AbstractTableQueryBuilder{
	
	public abstract String getQuery(String tableName);
}
