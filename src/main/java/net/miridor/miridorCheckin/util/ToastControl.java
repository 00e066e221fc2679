/*
 * Shows a standard Android toast with the given text and duration on the given activity.
 */
package net.miridor.miridorCheckin.util;

import android.app.Activity;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Style;

public class ToastControl {
	
	public static final boolean TOAST_DEFAULT = true;
	
	private ToastControl() { }
	
	public static void makeText(Activity activity, String text, Style style, int toastLength) {				
		Toast.makeText(activity, text, toastLength).show();
	}
	
}
