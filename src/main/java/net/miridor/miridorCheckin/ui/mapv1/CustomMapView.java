/*
 * A map view that starts in street mode with built-in zoom controls at zoom 17 and hands every
 * touch to a registered listener before normal handling. It also works out the geographic corners
 * of the visible area. The corner lookup keeps polling until the view reports usable spans, so a
 * background thread can ask for corners before layout has finished.
 */
package net.miridor.miridorCheckin.ui.mapv1;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.util.Sleeper;

public class CustomMapView extends MapView {

	/**
	 * Initial zoom level; the fragment also uses it as the starting value for zoom-change
	 * detection and when recentring on the user.
	 */
	public static final int FIRST_ZOOM = 17;

	private TouchListener touchListener;

	public CustomMapView(Context context, String apiKey) {
		super(context, apiKey);
		init();
	}

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors so every creation path gets the same controls, street mode
	 * and zoom.
	 */
	private void init() {
		setBuiltInZoomControls(true);
		setSatellite(false);

		MapController controller = getController();
		controller.setZoom(FIRST_ZOOM);
	}

	/**
	 * setTouchListener must be called before the first touch, since the listener is called without
	 * a null check. The listener is told first, so it sees the event even if map handling throws;
	 * a throwable from the base class is logged and the event is then reported as consumed.
	 */
	@Override
	public synchronized boolean onTouchEvent(MotionEvent ev) {
		touchListener.onTouch(ev);
		boolean b = true;

		try {
			b = super.onTouchEvent(ev);
		} catch (Throwable e) {
			LogWifiPass.error(this, e);
		}

		return b;
	}

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	/**
	 * Returns (upper-right, lower-left) corners as (latitude, longitude) pairs in degrees. Spans
	 * are in millionths of a degree: for a centre latitude of 40000000 and a span of 2000000,
	 * upper-right latitude is (40000000 + 1000000) / 1E6 = 41.0 and lower-left is 39.0.
	 */
	public Pair<Pair<Double, Double>, Pair<Double, Double>> getMapCorners() {
		GeoPoint mapCenter = getMapCenter();

		int latitudeSpan = 0;
		int longitudeSpan = 0;
		// Up to 20 tries, 500 ms apart, so the call can block for about ten seconds and belongs
		// off the UI thread; after the last try the spans are used as they are.
		int remainingTries = 20;

		boolean cornersNotReady;

		// the spans are not valid until the map has been laid out
		do {
			latitudeSpan = getLatitudeSpan();
			longitudeSpan = getLongitudeSpan();

			// A zero latitude span, or a longitude span of exactly 360000000, counts as not yet
			// laid out.
			cornersNotReady = latitudeSpan == 0 || longitudeSpan == 360000000;

			if (cornersNotReady) {
				Sleeper.sleep(500);
				remainingTries--;
			}

		} while (cornersNotReady && remainingTries > 0);

		double upperRightCornerLat = (mapCenter.getLatitudeE6() + (latitudeSpan / 2.0)) / 1E6;
		double upperRightCornerLon = (mapCenter.getLongitudeE6() + (longitudeSpan / 2.0)) / 1E6;
		double lowerLeftCornerLat = (mapCenter.getLatitudeE6() - (latitudeSpan / 2.0)) / 1E6;
		double lowerLeftCornerLon = (mapCenter.getLongitudeE6() - (longitudeSpan / 2.0)) / 1E6;

		return new Pair<Pair<Double, Double>, Pair<Double, Double>>(new Pair<Double, Double>(upperRightCornerLat, upperRightCornerLon),
		        new Pair<Double, Double>(lowerLeftCornerLat, lowerLeftCornerLon));

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
