/*
 * Stand-in for Google Play services maps v2 (com.google.android.gms.maps.GoogleMap), a renderer
 * served only as an AAR. It keeps the camera, map type, markers, info window and listeners the code
 * gives it; its view is a MapView. Like the real map it reports each camera change to the listener
 * later, on the main thread, once the camera has settled, and once when the view first has a size.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap implements Marker.Host {

    public static final int MAP_TYPE_NORMAL = 1;

    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 2f;

    private static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);

    private int mapType = MAP_TYPE_NORMAL;

    private final List<Marker> markers = new ArrayList<Marker>();

    private Marker infoWindowMarker;

    private boolean myLocationEnabled;

    private OnCameraChangeListener onCameraChangeListener;

    private OnMapClickListener onMapClickListener;

    private OnMarkerClickListener onMarkerClickListener;

    private boolean cameraChangePending;

    private final Runnable reportCameraChange = new Runnable() {
        @Override
        public void run() {
            cameraChangePending = false;
            OnCameraChangeListener listener = onCameraChangeListener;
            if (listener != null) {
                listener.onCameraChange(camera);
            }
        }
    };

    /** The map drawn by this view (a MapView). */
    public GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.postInvalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        camera = new CameraPosition(target, zoom);
        view.postInvalidate();
        cameraChanged();
    }

    /** No frames are drawn in between: the camera lands at once, as a finished animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, view.getResources().getDisplayMetrics().density,
                view.getWidth(), view.getHeight());
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The my-location layer's fix: the newest fix the device's location providers hold, while the
     * layer is on; null otherwise.
     */
    public Location getMyLocation() {
        Location newest = null;
        if (myLocationEnabled) {
            LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return newest;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        view.postInvalidate();
    }

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    @Override
    public void remove(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
        view.postInvalidate();
    }

    @Override
    public void showInfoWindow(Marker marker) {
        if (markers.contains(marker)) {
            infoWindowMarker = marker;
            view.postInvalidate();
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** A tap on the view at (x, y): the topmost marker there, else the map itself. */
    void tap(float x, float y, float hitRadius) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : markers) {
            android.graphics.Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(p.x - x) <= hitRadius && y <= p.y + hitRadius / 2 && y >= p.y - 2 * hitRadius) {
                hit = marker;
            }
        }
        if (hit != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
                // the map's default: open the info window and centre on the marker
                hit.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
        } else {
            infoWindowMarker = null;
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(projection.fromScreenLocation(new android.graphics.Point((int) x, (int) y)));
            }
        }
    }

    /** A drag on the view by (dx, dy) pixels moves the map with the finger. */
    void pan(float dx, float dy) {
        int w = view.getWidth();
        int h = view.getHeight();
        LatLng target = getProjection().fromScreenLocation(new android.graphics.Point((int) (w / 2f - dx), (int) (h / 2f - dy)));
        moveCamera(CameraUpdateFactory.newLatLng(target));
    }

    /** The view has a size now: the visible region changed. */
    void cameraChanged() {
        if (!cameraChangePending) {
            cameraChangePending = true;
            handler.post(reportCameraChange);
        }
    }
}
