package net.miridor.miridorCheckin.io.sql;

/**
 * A write to the local SQL store failed.
 */
public class DBException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
