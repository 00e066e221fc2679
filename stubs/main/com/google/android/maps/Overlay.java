/*
 * Stand-in for Google Maps v1 (com.google.android.maps, a renderer not served by any registry): a
 * layer the MapView draws over the map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
