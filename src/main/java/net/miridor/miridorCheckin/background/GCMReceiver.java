package net.miridor.miridorCheckin.background;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    /**
     * Routes incoming GCM messages to this named service class instead of the receiver's default
     * service.
     */
    @Override
    public String getGCMIntentServiceClassName(Context context) {
        return "com.drabeza.admovilesdk.services.AdDrabezaGCMIntentService";
    }

}
