/*
 * Defines a single format, NONE.
 */
package org.evranex.sql.data;

/**
 * How column names are formatted in returned data; NONE keeps them as the database reports them.
 */
public enum DataNameFormat {
	NONE
}
