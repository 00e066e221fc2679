package net.miridor.miridorCheckin.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.miridor.miridorCheckin.WifiPass;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Resets the stored last-connection state first, so the startup work that follows sees it
        // cleared.
        WifiPass.getInstance().getLocalData().resetLastConnected(false);
        WifiPass.getInstance().onBootAndAppOpening();
    }

}
