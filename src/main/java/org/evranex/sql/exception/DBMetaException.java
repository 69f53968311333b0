/*
 * Unchecked exception for database metadata problems, built from a message only.
 */
package org.evranex.sql.exception;

/**
 * 数据库元数据异常
 *
 */
public class DBMetaException extends RuntimeException {
	private static final long serialVersionUID = 6165175980794147859L;
	
	public DBMetaException(String message) {
		super(message);
	}
	
}
