/*
 * Subclass of SQLException whose four constructors each pass their arguments straight to the
 * matching superclass constructor.
 */
package net.miridor.miridorCheckin.io.storage;

public class BusyDatabaseException extends SQLException{
	
	public BusyDatabaseException(){
		super();
	}

	public BusyDatabaseException(String error){
		super(error);
	}

	public BusyDatabaseException(String error, Throwable t){
		super(error,t);
	}

	public BusyDatabaseException(Throwable t){
		super(t);
	}

}
