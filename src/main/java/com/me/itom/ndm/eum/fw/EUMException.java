package com.me.itom.ndm.eum.fw;

/**
 * Checked exception for collector failures. The request hooks wrap other errors in it, keeping the
 * cause.
 */
public class EUMException extends Exception {
    /**
     * Creates a new exception with a specified cause and a detail message.
     */
    public EUMException(String s, Throwable cause) {
        super(s, cause);
    }

    public EUMException(String s) {
        super(s);
    }
}
