/*
 * Callback that CustomMapView invokes with every touch event before its own handling.
 */
package net.miridor.miridorCheckin.ui.mapv1;

import android.view.MotionEvent;

public interface TouchListener {
	public void onTouch(final MotionEvent motionEvent);
}
