/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (gcm.jar is
 * not served). As the library's receiver does, it hands each GCM intent (RECEIVE, REGISTRATION)
 * to the intent service named by getGCMIntentServiceClassName(Context).
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String className = getGCMIntentServiceClassName(context);
		GCMBaseIntentService.runIntentInService(context, intent, className);
		setResult(Activity.RESULT_OK, null, null);
	}

	/**
	 * The service that handles the intents: by default the app's own GCMIntentService.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
