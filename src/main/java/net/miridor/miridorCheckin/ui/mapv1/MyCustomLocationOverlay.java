/*
 * Location overlay that, while follow mode is on, pans the map to each new fix whose microdegree
 * position differs from the last one and asks the fragment for a delayed pin reload. Follow mode
 * is switched by setAnimate: the fragment turns it off on touch down and back on from onStart and
 * the my-position item.
 */
package net.miridor.miridorCheckin.ui.mapv1;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.LogWifiPass;

public class MyCustomLocationOverlay extends MyLocationOverlay {

	private Point lastPosition;

	private final MapFragmentV1 mapFragmentV1;

	/**
	 * Follow-mode flag; it stays off until setAnimate(true).
	 */
	private final AtomicBoolean animate = new AtomicBoolean(false);

	private final MapView mapView;

	public MyCustomLocationOverlay(final MapFragmentV1 mapFragmentV1, final MapView mapView) {
		super(mapFragmentV1.getSherlockActivity(), mapView);

		this.mapFragmentV1 = mapFragmentV1;
		this.mapView = mapView;
	}

	@Override
	public synchronized void onLocationChanged(final Location location) {
		super.onLocationChanged(location);

		if (animate.get()) {
			LogWifiPass.debug(this, String.format("Map custom location overlay, position changed to: %s", location));
			final GeoPoint geoPoint = locationToGeoPoint(location);
			final Point currentPoint = new Point(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6());
			// Equal E6 coordinates count as no move, so repeated identical fixes neither pan nor
			// reload.
			if (lastPosition == null || !lastPosition.equals(currentPoint)) {
				mapView.getController().animateTo(geoPoint);
				lastPosition = currentPoint;
				mapFragmentV1.populateNetworksInTheFuture();
			}
		}
	}

	private static GeoPoint locationToGeoPoint(final Location location) {
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	/**
	 * Turning it on pans at once to the last known fix, if there is one, without waiting for the
	 * next update; turning it off only stops future pans.
	 */
	public void setAnimate(boolean animate) {
		this.animate.set(animate);

		if (animate) {
			final Location location = getLastFix();

			if (location != null) {
				final GeoPoint geoPoint = locationToGeoPoint(location);
				mapView.getController().animateTo(geoPoint);
			}
		}
	}
}
