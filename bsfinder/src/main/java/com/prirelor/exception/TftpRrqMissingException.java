package com.prirelor.exception;

/**
 * Exception if TFTP read request (RRQ) is missing
 *
 */
public class TftpRrqMissingException extends Exception {
	/**
	 * Checked exception, so every method that throws it must declare or catch it; the no-argument
	 * form leaves getMessage() null.
	 */
	private static final long serialVersionUID = 1L;

	public TftpRrqMissingException() {
	}

	/**
	 * new exception with message
	 *
	 * @param message the message to give
	 */
	public TftpRrqMissingException(String message) {
		super(message);
	}
}
