/*
 * Stand-in for Google Maps v1 (com.google.android.maps, a renderer not served by any registry): an
 * overlay that listens to the device's location providers while enabled and keeps the last fix.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private final LocationManager locationManager;

    private final MapView mapView;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private volatile Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
        paint.setColor(Color.BLUE);
    }

    /** Listens to the enabled GPS and network providers; false when none is enabled. */
    public synchronized boolean enableMyLocation() {
        boolean any = false;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                any = true;
            }
        }
        return any;
    }

    public synchronized void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public Location getLastFix() {
        return lastFix;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        lastFix = location;
        mapView.postInvalidate();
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

    /**
     * This stub draws only a fixed blue dot, eight density-scaled pixels wide, at the last fix and
     * nothing on the shadow pass, while the real overlay draws a location marker with an accuracy
     * circle.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Location fix = lastFix;
        if (!shadow && fix != null) {
            Point p = mapView.getProjection().toPixels(
                    new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6)), null);
            canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
        }
    }
}
