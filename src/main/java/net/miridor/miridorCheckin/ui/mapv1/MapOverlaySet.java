/*
 * Itemized overlay holding network pins in insertion order, keyed by exact microdegree coordinates
 * so one spot never gets two pins. addOverlay evicts the oldest pin once the caller's limit is
 * reached, then repopulates. draw switches satellite mode above zoom 19 and clamps zoom at 20 with
 * a toast.
 */
package net.miridor.miridorCheckin.ui.mapv1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;

public class MapOverlaySet extends ItemizedOverlay {

	/**
	 * Initial sizing for both collections only; the real limit is the maxResults passed in.
	 */
	private static final int CAPACITY = 130;

	public static final int START_ZOOM = 19;

	public static final int MAX_ZOOM = 20;

	public static final int MIN_ZOOM = 17;

	private int zoomLevelBefore = -1;

	public MapOverlaySet(final Drawable defaultMarker, final MapOverlayAnchorPosition mapOverlayAnchorPosition) {
		super(mapOverlayAnchorPosition == MapOverlayAnchorPosition.CENTER_BOTTOM ? boundCenterBottom(defaultMarker)
		        : boundCenter(defaultMarker));
		// Field initializers run after super returns and before this line, so overlays exists when
		// populate reads size.
		populate();
	}

	private final List<OverlayItem> overlays = Collections.synchronizedList(new ArrayList<OverlayItem>(CAPACITY));

	private final Set<Point> usedPoints = Collections.synchronizedSet(new HashSet<Point>(CAPACITY));

	/**
	 * With maxResults 100 and 100 pins, a new spot removes index 0 and its point, then appends,
	 * leaving 100; a pin at an existing spot is ignored.
	 */
	public void addOverlay(int maxResults, OverlayItem overlay) {
		final Point newPoint = new Point(overlay.getPoint().getLatitudeE6(), overlay.getPoint().getLongitudeE6());
		if (!usedPoints.contains(newPoint)) {

			// if we have reached more than expected, we remove the oldest overlay
			// and its point
			if (overlays.size() >= maxResults) {
				final OverlayItem overlayItem = overlays.get(0);
				overlays.remove(0);

				final Point pointToRemove =
				        new Point(overlayItem.getPoint().getLatitudeE6(), overlayItem.getPoint().getLongitudeE6());
				// The point is rebuilt from the item's coordinates; Point equality on both values
				// lets it match the stored key.
				usedPoints.remove(pointToRemove);
			}

			overlays.add(overlay);
			usedPoints.add(newPoint);

			// refresh the items drawn by the overlay
			populate();
		}
	}

	/**
	 * Called by the base class for each index after populate; an out-of-range index is logged and
	 * the first item is returned instead.
	 */
	@Override
	protected OverlayItem createItem(int i) {
		OverlayItem overlayItem;
		try {
			overlayItem = overlays.get(i);
		} catch (Exception e) {
			LogWifiPass.error(this, e);
			overlayItem = overlays.iterator().next();
		}

		return overlayItem;
	}

	@Override
	public int size() {
		return overlays.size();
	}

	/**
	 * The shadow flag is not passed on: the base draw always receives false. Zoom 20 switches to
	 * satellite, anything above 20 is set back to 20 with a toast, and zoomLevelBefore records the
	 * level for the next draw.
	 */
	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		super.draw(canvas, mapView, false);

		int zoomLevel = mapView.getZoomLevel();

		if (zoomLevel > START_ZOOM) {
			mapView.setSatellite(true);
		} else {
			mapView.setSatellite(false);
		}

		if (zoomLevel > MAX_ZOOM) {
			mapView.getController().setZoom(MAX_ZOOM);

			final Context context = mapView.getContext();
			Toast.makeText(context, context.getString(R.string.zoom_max_toast), Toast.LENGTH_LONG).show();

		} else
			if (zoomLevel < MIN_ZOOM && zoomLevel != zoomLevelBefore) {
				mapView.getContext();
			}

		zoomLevelBefore = zoomLevel;
	}
}
