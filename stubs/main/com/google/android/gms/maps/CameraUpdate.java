/*
 * Stand-in for Google Play services maps v2 (com.google.android.gms.maps.CameraUpdate), a renderer
 * served only as an AAR: a move of the camera, to a target, a zoom, or both.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** New target, or null to keep the current one. */
    final LatLng target;

    /** New zoom, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
