package net.miridor.miridorCheckin.io.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.util.Callback;

/**
 * Finds one position for a caller: a recent cached fix if it is accurate enough, otherwise listens
 * to providers until a fix is good enough or the timeout ends.
 */
public class LocationRetriever {

	private static final float KMH_TO_MPS = 1.6f;
	private static final float SPEED_MAX_MOVING_KMH = 5f;
	private final Context context;

	public LocationRetriever(Context context) {
		this.context = context;
	}

	public void retrievePosition(Callback<Location> callback) {
		// Must run on the main thread. Listeners registered in onPreExecute deliver on this
		// thread's looper, and onPostExecute reads bestLocation here too. On any other thread the
		// callback is never invoked.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			LogWifiPass.error(this, "This function must be executed in main thread!");
		} else {
			new LocationRetrieverTask(callback).execute();
		}
	}

	/**
	 * Lifecycle: onPreExecute checks cached fixes or registers listeners, doInBackground blocks on
	 * the semaphore, and onPostExecute unregisters and reports.
	 */
	private class LocationRetrieverTask extends AsyncTask<Void, Void, Void> {

		private final Callback<Location> callback;
		private LocationManager locationManager;
		private LocationListener locationListenerNetwork;
		private LocationListener locationListenerGps;
		private Location bestLocation;
		private final Semaphore waitPosition;

		private LocationRetrieverTask(Callback<Location> callback) {
			this.callback = callback;
			this.waitPosition = new Semaphore(0);
		}

		private void foundBestLocation(Location location) {
			this.bestLocation = location;
			// Wakes doInBackground. If this is called from onPreExecute, the permit is already
			// there and the wait returns at once. Extra releases are harmless because only one
			// acquire is made.
			waitPosition.release();
		}

		private class CustomLocationListener implements LocationListener {
			@Override
			public void onLocationChanged(Location location) {
				// Fixes without accuracy are ignored. A fix replaces the best only if it is
				// strictly more accurate.
				if (location != null && location.hasAccuracy() && (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())) {
					// Accuracy at or under the great threshold ends the wait. A coarser fix is
					// kept as the best so far and is delivered if the timeout expires.
					if (location.getAccuracy() <= context.getResources().getInteger(R.integer.great_accur_accepted)) {
						foundBestLocation(location);
					} else {
						bestLocation = location;
					}
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		}

		@Override
		protected void onPreExecute() {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			int goodAccurAccepted = context.getResources().getInteger(R.integer.good_accur_accepted);
			long now = System.currentTimeMillis();
			if (lastGps != null) {
				long delta = now - lastGps.getTime();
				long maxDeltaAcc;
				// The threshold is 5 / 1.6 = 3.125, compared with getSpeed(). A fix with no speed
				// uses the fast limit.
				if (lastGps.hasSpeed() && lastGps.getSpeed() < (SPEED_MAX_MOVING_KMH / KMH_TO_MPS)) {
					// slow or stopped: use the slow-speed age limit
					maxDeltaAcc = context.getResources().getInteger(R.integer.max_delta_slow_ms);
				} else {
					maxDeltaAcc = context.getResources().getInteger(R.integer.max_delta_fast_ms);
				}
				// The age check is strict (<), while the accuracy check allows equality (<=).
				if (delta < maxDeltaAcc && lastGps.hasAccuracy() && lastGps.getAccuracy() <= goodAccurAccepted) {
					LogWifiPass.debug(this, String.format("The GPS position is recent and good enough: %s", lastGps));
					foundBestLocation(lastGps);
				} else {
					LogWifiPass.debug(this, String.format("The GPS position is NOT good enough yet: %s. max delta accepted: %d", lastGps, maxDeltaAcc));
				}
			}

			// The cached network fix is considered only when the GPS fix was absent or rejected.
			if (bestLocation == null) {
				Location lastNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (lastNet != null) {
					long delta = now - lastNet.getTime();
					if (delta < context.getResources().getInteger(R.integer.max_delta_wifi_ms) && lastNet.hasAccuracy() && lastNet.getAccuracy() <= goodAccurAccepted) {
						LogWifiPass.debug(this, String.format("The Network position is recent and good enough: %s", lastNet));
						foundBestLocation(lastNet);
					} else {
						LogWifiPass.debug(this, String.format("The Network position is NOT good enough yet: %s", lastNet));
					}
				}
			}

			if (bestLocation == null) {
				LogWifiPass.debug(this, "Will listen for position...");
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationListenerNetwork = new CustomLocationListener();
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, context.getResources().getInteger(R.integer.position_min_time_ms), context.getResources()
							.getInteger(R.integer.position_min_distance_meters), locationListenerNetwork);
					// GPS is added next to the network provider only while the UI is visible. With
					// the network provider disabled, GPS is used regardless.
					if (WifiPass.isUIVisible() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						locationListenerGps = new CustomLocationListener();
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, context.getResources().getInteger(R.integer.position_min_time_ms), context.getResources()
								.getInteger(R.integer.position_min_distance_meters), locationListenerGps);
					}
				} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locationListenerGps = new CustomLocationListener();
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, context.getResources().getInteger(R.integer.position_min_time_ms), context.getResources()
							.getInteger(R.integer.position_min_distance_meters), locationListenerGps);
				} else {
					LogWifiPass.error(this, "There is no provider enabled.");
					// Cancelling makes onPostExecute skip, so the callback is never invoked. No
					// listener was registered, so there is nothing to remove.
					cancel(false);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			long positionTimeout = context.getResources().getInteger(R.integer.retrieve_location_timeout);
			try {
				LogWifiPass.debug(this, "Waiting position...");
				// The tryAcquire result is ignored. On timeout or interrupt, onPostExecute still
				// reports any coarser best fix.
				waitPosition.tryAcquire(positionTimeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Each listener exists only if its provider was enabled and no cached fix was
			// accepted.
			if (locationListenerNetwork != null) {
				LogWifiPass.debug(this, "Removing network position listener");
				locationManager.removeUpdates(locationListenerNetwork);
			}
			if (locationListenerGps != null) {
				LogWifiPass.debug(this, "Removing gps position listener");
				locationManager.removeUpdates(locationListenerGps);
			}
			if (bestLocation != null) {
				LogWifiPass.debug(this, String.format("Best location found: %s", bestLocation));
				callback.callback(bestLocation, null);
			} else {
				LogWifiPass.error(this, "Retrieve location timeout!");
			}
		}
	}
}
