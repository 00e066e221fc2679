/*
 * Stand-in for the Google Analytics for Android v1 SDK's install-referrer receiver (analytics
 * service): takes the broadcast and does nothing with it.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
