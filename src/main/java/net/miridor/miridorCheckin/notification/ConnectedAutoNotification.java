package net.miridor.miridorCheckin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.drabeza.wifienginev49.WifiUtilities;

import net.miridor.miridorCheckin.background.NotificationType;
import net.miridor.miridorCheckin.WifiPass;

/**
 * Tells the user that the scanner connected to a free zone by itself; icons and texts of the app's
 * "free zone connected" notification (NotificationType.CONNECTION), with the network's name.
 */
public class ConnectedAutoNotification {

    public void notifyNow() {
        Context context = WifiPass.getInstance();
        NotificationType type = NotificationType.CONNECTION;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = WifiUtilities.filterSsid(wifiManager.getConnectionInfo());

        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(type.getSmallIconId())
                .setLargeIcon(type.getLargeIcon(context))
                .setTicker(context.getString(type.getTextId(), ssid))
                .setContentTitle(context.getString(type.getTitleId()))
                .setContentText(context.getString(type.getTextId(), ssid))
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(type.getId(), notification);
    }
}
