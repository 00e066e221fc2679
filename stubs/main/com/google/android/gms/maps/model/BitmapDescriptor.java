/*
 * Stand-in for Google Play services maps v2 (com.google.android.gms.maps.model.BitmapDescriptor), a
 * renderer served only as an AAR: the image of a marker, a drawable resource or a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final int resourceId;

    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
