/*
 * Tracks the device position from the network location provider and pauses tracking once a fix is
 * accurate enough. The listener keeps the best fix seen in currentLocation. A fix with accuracy
 * under 200 m removes the updates and starts a background task that re-registers them after three
 * minutes if tracking is still on. Registration is posted to the given handler, while removal and
 * task cancellation are synchronized on this object.
 */
package net.miridor.miridorCheckin.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.util.LogZg;

public class UserLocation {
	private LocationManager locationManager;
	private Location currentLocation = null;
	private Handler handler;
	private AtomicBoolean gettingPosition = new AtomicBoolean(false);
	private AsyncTask<Void, Void, Void> updateLocationAsyncTask = null;
	private LocationListener locationListener;

	public UserLocation(Context context, Handler handler) {
		this.handler = handler;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Tracking starts enabled, so the delayed re-registration goes ahead unless
		// setGettingPosition(false) is called first.
		gettingPosition.set(true);

		locationListener = new LocationListener() {
			public void onLocationChanged(Location newLocation) {
				// Called when a new location is found by the network location provider.
				LogZg.debug(UserLocation.class, "[LOCATION] Received a new location: " + newLocation);
				// Fixes that LocationUtilities does not judge better are dropped without changing
				// any state.
				if (LocationUtilities.isBetterLocation(newLocation, currentLocation)) {
					LogZg.debug(UserLocation.class, "[LOCATION] The new location is better than the old one");
					currentLocation = newLocation;

					if (!currentLocation.hasAccuracy()) {
						LogZg.debug(UserLocation.class, "[LOCATION] The new location has no accuracy");
					} else if (currentLocation.getAccuracy() < 200) {
						unregisterUpdateLocation();
						// unregisterUpdateLocation has just cleared this field, so a fresh waiting
						// task is created here.
						if (updateLocationAsyncTask == null) {
							updateLocationAsyncTask = new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									// 180000 ms is three minutes. Each pass subtracts what the
									// sleep call returns, and an interrupt just loops again until
									// the time runs out or the task is cancelled.
									long time = 180000;
									while (!isCancelled() && time > 0) {
										try {
											time -= ZonaGratis.getSafeSleep().sleep(time);
										} catch (InterruptedException e) {
										}
									}
									if (!isCancelled() && gettingPosition.get()) {
										registerUpdateLocation();
									}
									// The field is cleared only if it still refers to this task,
									// so a newer task started meanwhile is kept.
									synchronized (UserLocation.this) {
										if (updateLocationAsyncTask == this) {
											updateLocationAsyncTask = null;
										}
									}
									return null;
								}
							};
							updateLocationAsyncTask.execute();
						}
					}
				}
			}

			public void onStatusChanged(String s, int i, Bundle bundle) {
			}
			public void onProviderEnabled(String s) {
			}
			public void onProviderDisabled(String s) {
			}
		};

		registerUpdateLocation();
	}

	private synchronized void unregisterUpdateLocation() {
		LogZg.debug(UserLocation.class, "[LOCATION] unregisterUpdateLocation is being EXECUTED!");

		if (updateLocationAsyncTask != null) {
			// Cancelling makes isCancelled true, so the waiting task ends without re-registering
			// updates.
			updateLocationAsyncTask.cancel(true);
			updateLocationAsyncTask = null;
		}
		locationManager.removeUpdates(locationListener);

		LogZg.debug(UserLocation.class, "[LOCATION] unregisterUpdateLocation was EXECUTED!");
	}

	private void registerUpdateLocation() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				LogZg.debug(UserLocation.class, "[LOCATION] registerUpdateLocation is being EXECUTED!");

				// This asks for at most one update every 30000 ms and only after 150 m of
				// movement. It runs on the handler's thread.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 150, locationListener);

				LogZg.debug(UserLocation.class, "[LOCATION] registerUpdateLocation was EXECUTED!");
			}
		};

		handler.post(runnable);
	}

	public Location getLastKnownLocation() {
		if (currentLocation == null) {
			// Until the listener stores a fix, this falls back to the provider's cached one, which
			// may be null.
			return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return currentLocation;
	}

	public void setGettingPosition(boolean value) {
		// Acts only when the flag actually changes, so repeated calls with the same value neither
		// register nor unregister anything.
		if (gettingPosition.getAndSet(value) != value) {
			if (value) {
				registerUpdateLocation();
			} else {
				unregisterUpdateLocation();
			}
		}
	}

}
