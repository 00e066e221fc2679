/*
 * Stand-in for Google Play services maps v2 (com.google.android.gms.maps.Projection), a renderer
 * served only as an AAR: screen pixels to and from the map, in Web Mercator at the camera's zoom.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** Side of the world map at zoom 0, in dp. */
    private static final double TILE_DP = 256.0;

    private final LatLng target;

    private final double worldPx;

    private final int width;

    private final int height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        this.target = target;
        this.worldPx = TILE_DP * density * Math.pow(2.0, zoom);
        this.width = width;
        this.height = height;
    }

    /** The corners of the view; a view not laid out yet (no size) shows only the target. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0)));
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) - worldX(target.longitude);
        // the shorter way round the world
        if (x > worldPx / 2) {
            x -= worldPx;
        } else if (x < -worldPx / 2) {
            x += worldPx;
        }
        double y = worldY(location.latitude) - worldY(target.latitude);
        return new Point((int) Math.round(width / 2.0 + x), (int) Math.round(height / 2.0 + y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(target.longitude) + point.x - width / 2.0;
        double y = worldY(target.latitude) + point.y - height / 2.0;
        double lon = x / worldPx * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / worldPx;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lon);
    }

    private double worldX(double lon) {
        return (lon + 180.0) / 360.0 * worldPx;
    }

    private double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldPx;
    }
}
