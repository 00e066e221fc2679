package com.drabeza.admovilesdk.main;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.drabeza.admovilesdk.api.Hermes;

import java.util.Properties;

/**
 * Entry point of the SDK: the app calls init once when it opens.
 */
public class AdDrabezaSDK {

	/**
	 * Name of the app's string resource with the address of the ad server.
	 */
	private static final String URL_RESOURCE = "ad_server_url";

	/**
	 * Keeps the settings the SDK works with (mypref: applicationId, senderId,
	 * url, sandbox, notificationIcon), asks GCM for a push token and tells the
	 * ad server of the installation the first time.
	 * 
	 * @param context
	 *            app context
	 * @param properties
	 *            NOTIFICATION_ICON: drawable id of the push notification icon
	 * @param applicationId
	 *            application id at the ad server
	 * @param gcmSenderId
	 *            GCM sender id
	 * @param debug
	 *            true to use the sandbox server
	 */
	public void init(Context context, Properties properties,
			String applicationId, String gcmSenderId, boolean debug) {
		final Context appContext = context.getApplicationContext();
		SharedPreferences mPref = appContext.getSharedPreferences("mypref", 0);
		final boolean firstInit = !mPref.contains("applicationId");

		int urlId = appContext.getResources().getIdentifier(URL_RESOURCE,
				"string", appContext.getPackageName());

		mPref.edit().putString("applicationId", applicationId)
				.putString("senderId", gcmSenderId)
				.putString("url", appContext.getString(urlId))
				.putBoolean("sandbox", debug)
				.putString("notificationIcon",
						properties.getProperty("NOTIFICATION_ICON", ""))
				.commit();

		registerGCM(appContext, gcmSenderId);

		if (firstInit) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					new Hermes(appContext).install("");
				}
			}).start();
		}
	}

	/**
	 * Asks the Google services for a push token; the answer comes to the
	 * app's GCM receiver (REGISTRATION).
	 */
	private void registerGCM(Context context, String gcmSenderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", gcmSenderId);
		context.startService(intent);
		Log.d("Hermes", "GCM registration asked for sender " + gcmSenderId);
	}
}
