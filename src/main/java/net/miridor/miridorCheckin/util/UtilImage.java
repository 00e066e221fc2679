package net.miridor.miridorCheckin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Image helpers for the map.
 */
public final class UtilImage {

	private UtilImage() {
	}

	/**
	 * Returns a copy of the drawable with the text written in its middle, in bold white, sized to
	 * a third of the image's height.
	 */
	public static Bitmap writeOnDrawable(Context context, int drawableId, String text) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(bm.getHeight() / 3f);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		Canvas canvas = new Canvas(bm);
		canvas.drawText(text, bm.getWidth() / 2f, (bm.getHeight() + bounds.height()) / 2f, paint);

		return bm;
	}
}
