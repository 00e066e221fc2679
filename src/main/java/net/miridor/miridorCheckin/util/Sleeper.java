package net.miridor.miridorCheckin.util;

import net.miridor.miridorCheckin.LogWifiPass;

/**
 * Thread.sleep without the checked exception: an interrupt ends the sleep early and is kept on
 * the thread.
 */
public final class Sleeper {

	private Sleeper() {
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			LogWifiPass.trace(Sleeper.class, String.format("Interrupted: %s", e));
			Thread.currentThread().interrupt();
		}
	}
}
