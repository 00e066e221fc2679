/*
 * Stand-in for Google Play services maps v2 (com.google.android.gms.maps.MapView), a renderer
 * served only as an AAR: the view of a GoogleMap. It draws no tiles, only a plain background
 * (lighter for the satellite type) and the markers' images; a tap goes to the marker under it or to
 * the map, a drag pans the camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private final GoogleMap map;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float downX;

    private float downY;

    private float lastX;

    private float lastY;

    private boolean dragging;

    public MapView(Context context) {
        super(context);
        map = new GoogleMap(this);
        setWillNotDraw(false);
        setClickable(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Always returns the map built in the constructor, whereas the library's view answers null
     * until its map is ready, for example when Google Play services is not available.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.cameraChanged();
    }

    /**
     * Only one-finger drags and taps are handled here, so pinch and double-tap zooming, which the
     * library's map does by default, do nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                    map.pan(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    map.tap(event.getX(), event.getY(), 24 * getResources().getDisplayMetrics().density);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(90, 110, 80) : Color.rgb(236, 232, 222));
        Projection projection = map.getProjection();
        float density = getResources().getDisplayMetrics().density;
        for (Marker marker : map.getMarkers()) {
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap bitmap = marker.getIconBitmap();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), paint);
            } else if (marker.getIconResource() != 0) {
                Drawable drawable = getResources().getDrawable(marker.getIconResource());
                int half = (int) (12 * density);
                drawable.setBounds(p.x - half, p.y - 2 * half, p.x + half, p.y);
                drawable.draw(canvas);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y, 6 * density, paint);
            }
            if (marker == map.getInfoWindowMarker() && marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                paint.setTextSize(14 * density);
                canvas.drawText(marker.getTitle(), p.x, p.y - 30 * density, paint);
            }
        }
    }
}
