/*
 * Unchecked exception for SQL validation failures, built from a message only.
 */
package org.evranex.sql.exception;

/**
 * SQL验证异常
 *
 */
public class SQLValidateException extends RuntimeException {
	private static final long serialVersionUID = 6165175980794147859L;
	
	public SQLValidateException(String message) {
		super(message);
	}
	
}
