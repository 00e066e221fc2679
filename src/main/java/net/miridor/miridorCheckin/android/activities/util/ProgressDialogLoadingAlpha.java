package net.miridor.miridorCheckin.android.activities.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import net.miridor.miridorCheckin.util.LogZg;

/**
 * Loading wheel on a transparent background, shown over a screen while the app gets ready.
 */
public class ProgressDialogLoadingAlpha extends ProgressDialog {

	/**
	 * Shows the dialog at once, not cancelable, and returns it. If the activity is gone, show()
	 * throws; the error is logged and the caller gets the dialog unshown.
	 */
	public static ProgressDialogLoadingAlpha show(Context context, CharSequence title, CharSequence message) {
		ProgressDialogLoadingAlpha dialog = new ProgressDialogLoadingAlpha(context);
		
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		
		try{
			dialog.show();
		}catch(Exception e){
			LogZg.error(context,"[ProgressDialogLoadingAlpha] - It was not possible to show the alert...!!! No more running activity at the time!");
		}
		return dialog;
	}
	
	public ProgressDialogLoadingAlpha(Context context) {
		super(context);
		// Only the wheel is seen: the dialog's own background is transparent.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
}
