/*
 * Decides whether a new location fix should replace the current best one: the age difference is
 * weighed first, then accuracy and provider.
 */
package net.miridor.miridorCheckin.geolocation;

import android.location.Location;

public final class LocationUtilities {

	/**
	 * Two minutes in milliseconds, compared against differences of Location.getTime values.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	private LocationUtilities() {
	}

	/**
	 * With no current fix, the new one always wins. A fix more than two minutes newer wins, and
	 * one more than two minutes older loses. Inside that window, a more accurate fix wins; a newer
	 * fix wins if it is no less accurate, or if it comes from the same provider and is at most 200
	 * m less accurate. Example: a fix 60 s newer, 150 m worse and from the same provider is
	 * better; the same fix from another provider is not.
	 */
	public static boolean isBetterLocation(final Location location, final Location currentBestLocation) {
		boolean isBetter = false;
		if (currentBestLocation == null) {
			isBetter = true;
		} else {
			final long timeDelta = location.getTime() - currentBestLocation.getTime();
			final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			final boolean isNewer = timeDelta > 0;
			if (isSignificantlyNewer) {
				isBetter = true;
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {
				// The cast to int truncates the float difference, so a gap such as 0.7 m or -0.7 m
				// counts as equal accuracy.
				final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				final boolean isLessAccurate = accuracyDelta > 0;
				final boolean isMoreAccurate = accuracyDelta < 0;
				final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
				final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	/**
	 * Null-safe equality: two nulls match, but null and a named provider do not.
	 */
	public static boolean isSameProvider(final String provider1, final String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
