/*
 * Unchecked exception for data problems, carrying only a message string.
 */
package org.evranex.sql.exception;

/**
 * 数据异常
 *
 */
public class DataException extends RuntimeException {
	
	private static final long serialVersionUID = 6165175980794147859L;
	
	public DataException(String message) {
		super(message);
	}
}
