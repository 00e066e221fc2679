package com.drabeza.admovilesdk.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drabeza.admovilesdk.api.Hermes;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * The SDK's GCM service: the app's GCM receiver hands each GCM intent to it. It tells the ad
 * server of the push token and of each push received, and shows each push as a notification that
 * opens the app with the push id (EXTRA_PUSH_ID), for the app to report pushOpen.
 */
public class AdDrabezaGCMIntentService extends GCMBaseIntentService {

	/** Extras of a push: its text, and its id at the ad server. */
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_PUSH_ID = "push_id";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("Hermes", "GCM registered: " + registrationId);
		new Hermes(context).push(registrationId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d("Hermes", "GCM error: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("Hermes", "GCM message: " + intent.getExtras());
		new Hermes(context).pushReceived("push_received");

		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		open.putExtra(EXTRA_PUSH_ID, intent.getStringExtra(EXTRA_PUSH_ID));
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(Integer.parseInt(context.getSharedPreferences("mypref", 0).getString("notificationIcon", "")))
				.setContentText(intent.getStringExtra(EXTRA_MESSAGE))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
	}
}
