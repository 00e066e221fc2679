/*
 * Callback that ignores success and logs the exception when the result is false.
 */
package net.miridor.miridorCheckin.util;

import net.miridor.miridorCheckin.LogWifiPass;

public class EmptyBooleanCallback implements Callback<Boolean> {

	@Override
	public void callback(Boolean result, Throwable exception) {
		if (!result) {
			LogWifiPass.error(this, exception);
		}
	}

}
