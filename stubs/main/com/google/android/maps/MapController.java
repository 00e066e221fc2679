/*
 * Stand-in for Google Maps v1 (com.google.android.maps, a renderer not served by any registry): moves
 * and zooms a MapView.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Answers the zoom set, within the map's levels. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /** No frames are drawn in between: the map lands at once. */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }
}
