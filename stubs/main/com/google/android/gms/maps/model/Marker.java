/*
 * Stand-in for Google Play services maps v2 (com.google.android.gms.maps.model.Marker), a renderer
 * served only as an AAR: a marker the map holds until it is removed.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** What the map does for its markers (com.google.android.gms.maps.GoogleMap). */
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final Host host;

    private final LatLng position;

    private final String title;

    private final BitmapDescriptor icon;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** The marker's image: a drawable resource id, or 0 when it is a bitmap. */
    public int getIconResource() {
        return icon == null ? 0 : icon.resourceId;
    }

    /** The marker's bitmap image, or null. */
    public android.graphics.Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void remove() {
        host.remove(this);
    }
}
