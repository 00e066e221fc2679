/*
 * Stand-in for Google Maps v1 (com.google.android.maps, a renderer not served by any registry): an
 * overlay of items drawn with one marker image. It shows the items read by the last populate().
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;

    private List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Bounds the marker so its bottom centre lies on the point. */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h, w - w / 2, 0);
        return balloon;
    }

    /** Bounds the marker so its centre lies on the point. */
    protected static Drawable boundCenter(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again through createItem. */
    protected final void populate() {
        List<Item> read = new ArrayList<Item>();
        for (int i = 0, n = size(); i < n; i++) {
            read.add(createItem(i));
        }
        items = read;
    }

    /** An item read by the last populate(). */
    public final Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            for (Item item : new ArrayList<Item>(items)) {
                Point p = mapView.getProjection().toPixels(item.getPoint(), null);
                canvas.save();
                canvas.translate(p.x, p.y);
                defaultMarker.draw(canvas);
                canvas.restore();
            }
        }
    }
}
