/*
 * FrameLayout that raises a public flag whenever any touch event passes through it, then
 * dispatches the event normally; nothing here ever clears the flag.
 */
package net.miridor.miridorCheckin.ui.mapv2;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public boolean mMapIsTouched;

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.mMapIsTouched = true;
        return super.dispatchTouchEvent(ev);
    }

}
