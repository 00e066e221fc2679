package net.miridor.miridorCheckin.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Roboto typefaces from the assets, set on a view and, for a group, on every view inside it.
 */
public class FontUtils {

	public static enum FontFamily {
		ROBOTO_CONDENSED("fonts/Roboto-Condensed.ttf"),
		ROBOTO_LIGHT("fonts/Roboto-Light.ttf"),
		ROBOTO_THIN("fonts/Roboto-Thin.ttf");

		private final String asset;

		private FontFamily(String asset) {
			this.asset = asset;
		}
	}

	/**
	 * Each typeface is read from the assets once and shared by all views.
	 */
	private static final Map<FontFamily, Typeface> TYPEFACES = new EnumMap<FontFamily, Typeface>(FontFamily.class);

	private FontUtils() { }

	private static synchronized Typeface getTypeface(Context context, FontFamily fontFamily) {
		Typeface typeface = TYPEFACES.get(fontFamily);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), fontFamily.asset);
			TYPEFACES.put(fontFamily, typeface);
		}
		return typeface;
	}

	/**
	 * Sets the font on the text views found in view (the view itself or its children, at any
	 * depth). The style already set on a text view (bold, italic) is kept.
	 */
	public static void setRobotoFont(Context context, View view, FontFamily fontFamily) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setRobotoFont(context, group.getChildAt(i), fontFamily);
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Typeface old = textView.getTypeface();
			textView.setTypeface(getTypeface(context, fontFamily), old == null ? Typeface.NORMAL : old.getStyle());
		}
	}
}
