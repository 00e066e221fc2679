/*
 * Stand-in for Google Play services maps v2 (com.google.android.gms.maps.model.VisibleRegion), a
 * renderer served only as an AAR: the corners of the area the camera shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /** Bottom left corner. */
    public final LatLng nearLeft;

    /** Top right corner. */
    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
    }
}
