/*
 * A checked exception for local database failures, with the four usual Exception constructors; it
 * shares its simple name with java.sql.SQLException, so the imports decide which one is meant.
 */
package net.miridor.miridorCheckin.io.storage;

/**
 * A failure of the local database.
 */
public class SQLException extends Exception {

	private static final long serialVersionUID = 1L;

	public SQLException() {
		super();
	}

	public SQLException(String message) {
		super(message);
	}

	public SQLException(String message, Throwable cause) {
		super(message, cause);
	}

	public SQLException(Throwable cause) {
		super(cause);
	}

}
