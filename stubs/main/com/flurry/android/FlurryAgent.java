/*
 * Stand-in for Flurry Analytics' FlurryAgent (an analytics service, served only as an AAR whose
 * onStartSession has another form). Sessions and events go to the log; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static int sessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions++;
        Log.d(TAG, "session started by " + context.getClass().getSimpleName() + " (" + sessions + " open)");
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
        Log.d(TAG, "session ended by " + context.getClass().getSimpleName() + " (" + sessions + " open)");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
    }
}
