package com.drabeza.freezone.external.gson.internal;

/**
 * Type of the default construction function type that is used to
 * inject the default object construction logic into other components
 * or libraries.
 *
 */
public interface ObjectConstructor<T> {
	/** Returns a new instance. */
	public T construct();
}
