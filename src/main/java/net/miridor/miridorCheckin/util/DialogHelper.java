/*
 * Each method hands its work to runOnUiThread, which runs it at once when the caller is already on
 * the UI thread and posts it otherwise. The dialogs cannot be cancelled, so they close only
 * through a button. Any exception thrown while building or showing a dialog is logged through
 * LogZg and no dialog appears.
 */
package net.miridor.miridorCheckin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Alerts and yes/no questions shown on the activity's UI thread (callers may be on any thread).
 * A question answers its listener with 0 for yes and 1 for no.
 */
public final class DialogHelper {

	private DialogHelper() {
	}

	public static void showAlert(final Activity activity, final String msg) {
		// With a null listener, OK only dismisses the alert.
		showAlert(activity, msg, null);
	}

	public static void showAlert(final Activity activity, final String msg, final DialogInterface.OnClickListener listener) {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					new AlertDialog.Builder(activity)
							.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, listener)
							.show();
				} catch (Exception e) {
					LogZg.error(DialogHelper.class, "It was not possible to show the alert: " + e, e);
				}
			}
		});

	}

	public static void showQuestion(final Activity activity, final String title, final String msg, final String yes, final String no,
			final DialogInterface.OnClickListener listener) {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					new AlertDialog.Builder(activity)
							.setTitle(title)
							.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The platform's button code in which is replaced by 0, so
									// callers test 0 and 1 and not DialogInterface.BUTTON_POSITIVE
									// or BUTTON_NEGATIVE.
									listener.onClick(dialog, 0);
								}
							})
							.setNegativeButton(no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// 1 stands for the negative button, whatever text no gives it.
									listener.onClick(dialog, 1);
								}
							})
							.show();
				} catch (Exception e) {
					LogZg.error(DialogHelper.class, "It was not possible to show the question: " + e, e);
				}
			}
		});

	}

}
