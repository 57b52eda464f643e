package com.synonex.filemaker;

/**
 * <p>This exception is thrown if the user hit the Cancel key while an
 * operation was in progress.</p>
 * 
 *
 */
@SuppressWarnings("serial")
public class UserCanceledException extends Exception {
    /**
     * Creates the exception without a detail message, so getMessage() returns null.
     */
    public UserCanceledException() {
    }

    public UserCanceledException(String msg) {
        super(msg);
    }
}
