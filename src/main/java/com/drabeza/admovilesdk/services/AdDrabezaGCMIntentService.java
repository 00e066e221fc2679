package com.drabeza.admovilesdk.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drabeza.admovilesdk.api.Hermes;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * The SDK's GCM service: the app's GCM receiver hands each GCM intent to it. It tells the ad
 * server of the push token and of each push received.
 */
public class AdDrabezaGCMIntentService extends GCMBaseIntentService {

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
	}
}
