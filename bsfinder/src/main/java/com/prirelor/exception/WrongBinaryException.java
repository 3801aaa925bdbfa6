package com.prirelor.exception;

/**
 * Exception if the binary is the wrong one<br>
 *
 */
public class WrongBinaryException extends Exception {
    /**
     * Checked exception; the no-argument form leaves getMessage() null, so callers printing the
     * message should allow for that.
     */
    private static final long serialVersionUID = 1L;

    public WrongBinaryException() {
    }

    /**
     * new exception with message
     *
     * @param message the message to give
     */
    public WrongBinaryException(String message) {
        super(message);
    }
}
