package com.drabeza.freezone.util.http;

/**
 * A failed HTTP call to the ad server (no connection, timeout, bad answer).
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
