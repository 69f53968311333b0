/*
 * Unchecked exception for transaction problems, carrying only a message string.
 */
package org.evranex.sql.exception;

/**
 * 数据事务异常
 *
 */
public class TransactionException extends RuntimeException {

	private static final long serialVersionUID = -2347114750554166191L;

	public TransactionException(String message) {
		super(message);
	}

}
