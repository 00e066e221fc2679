package net.miridor.miridorCheckin.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Sizes and touch areas of views.
 */
public class ViewUtility {

	private ViewUtility() { }

	/**
	 * Pixels of the given number of density-independent pixels on this screen, e.g. 25 gives 50
	 * on an xhdpi screen.
	 */
	public static int convertPxToDp(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Makes the parent pass touches up to size pixels around the view on to it. The view's bounds
	 * are known only after layout, so the delegate is set then.
	 */
	public static void increaseTouchArea(final View view, final int size) {
		final View parent = (View) view.getParent();
		if (parent == null) {
			return;
		}
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect bounds = new Rect();
				view.getHitRect(bounds);
				bounds.top -= size;
				bounds.bottom += size;
				bounds.left -= size;
				bounds.right += size;
				parent.setTouchDelegate(new TouchDelegate(bounds, view));
			}
		});
	}
}
