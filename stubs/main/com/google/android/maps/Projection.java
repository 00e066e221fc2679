/*
 * Stand-in for Google Maps v1 (com.google.android.maps, a renderer not served by any registry):
 * screen pixels of a MapView to and from points.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
