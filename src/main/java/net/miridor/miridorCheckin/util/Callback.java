/*
 * Completion hook that receives either a result or the failure behind it.
 */
package net.miridor.miridorCheckin.util;

public interface Callback<T> {
	public void callback(T result, Throwable exception);
}
