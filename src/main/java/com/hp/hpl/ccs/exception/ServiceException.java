package com.hp.hpl.ccs.exception;

/**
 * A failure inside a service, carrying the message and the exception that caused it.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Exception cause) {
		super(message, cause);
	}
}
