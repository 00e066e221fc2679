/*
 * Stand-in for Google Maps v1 (com.google.android.maps, the Google APIs add-on, a renderer not
 * served by any registry): a view that keeps a centre, a zoom level (1..21, Web Mercator) and the
 * overlays the code gives it. It draws no tiles, only a plain background (darker when satellite)
 * and its overlays; a drag pans the map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends FrameLayout {

    private static final int MIN_ZOOM = 1;

    private static final int MAX_ZOOM = 21;

    /** Side of the world map at zoom 0, in dp. */
    private static final double TILE_DP = 256.0;

    private final MapController controller = new MapController(this);

    private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());

    private volatile GeoPoint center = new GeoPoint(0, 0);

    private volatile int zoom = MIN_ZOOM;

    private boolean satellite;

    private boolean builtInZoomControls;

    private float lastX;

    private float lastY;

    /**
     * The API key is ignored, and the view makes no check that the context is a MapActivity, while
     * the library's view throws IllegalArgumentException outside one.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
    }

    /**
     * Only the flag is kept and no zoom buttons appear, while the library's view shows them when
     * this is on.
     */
    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public void setSatellite(boolean on) {
        if (satellite != on) {
            satellite = on;
            postInvalidate();
        }
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /** Latitude from the bottom to the top of the view, in microdegrees; 0 before layout. */
    public int getLatitudeSpan() {
        Projection projection = getProjection();
        return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
    }

    /** Longitude across the view, in microdegrees, at most the whole world; 0 before layout. */
    public int getLongitudeSpan() {
        return (int) Math.min(360000000L, Math.round(getWidth() / worldPx() * 360e6));
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        final GeoPoint c = center;
        final double world = worldPx();
        final int width = getWidth();
        final int height = getHeight();
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point p = out != null ? out : new Point();
                double x = worldX(in.getLongitudeE6() / 1E6, world) - worldX(c.getLongitudeE6() / 1E6, world);
                if (x > world / 2) {
                    x -= world;
                } else if (x < -world / 2) {
                    x += world;
                }
                double y = worldY(in.getLatitudeE6() / 1E6, world) - worldY(c.getLatitudeE6() / 1E6, world);
                p.set((int) Math.round(width / 2.0 + x), (int) Math.round(height / 2.0 + y));
                return p;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                double wx = worldX(c.getLongitudeE6() / 1E6, world) + x - width / 2.0;
                double wy = worldY(c.getLatitudeE6() / 1E6, world) + y - height / 2.0;
                double lon = ((wx / world * 360.0) % 360.0 + 360.0) % 360.0 - 180.0;
                double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2.0 * Math.PI * wy / world)));
                return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
            }
        };
    }

    int setZoom(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        postInvalidate();
        return zoom;
    }

    void setCenter(GeoPoint point) {
        center = point;
        postInvalidate();
    }

    private double worldPx() {
        return TILE_DP * getResources().getDisplayMetrics().density * Math.pow(2.0, zoom);
    }

    private static double worldX(double lon, double world) {
        return (lon + 180.0) / 360.0 * world;
    }

    private static double worldY(double lat, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                setCenter(getProjection().fromPixels((int) (getWidth() / 2f - (ev.getX() - lastX)),
                        (int) (getHeight() / 2f - (ev.getY() - lastY))));
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(90, 110, 80) : Color.rgb(236, 232, 222));
        List<Overlay> copy;
        synchronized (overlays) {
            copy = new ArrayList<Overlay>(overlays);
        }
        for (Overlay overlay : copy) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : copy) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }
}
