package net.miridor.miridorCheckin.io.http;

/**
 * An HTTP call gave no answer: no connection, a timeout, or a status other than 2xx, on every
 * attempt.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
