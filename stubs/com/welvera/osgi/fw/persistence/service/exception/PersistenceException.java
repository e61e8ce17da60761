/*
 * Stand-in for the framework's persistence part, which this project does not hold: the checked
 * exception of persistence failures.
 */
package com.welvera.osgi.fw.persistence.service.exception;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(final String message) {
		super(message);
	}

	public PersistenceException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
