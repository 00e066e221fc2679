package net.miridor.miridorCheckin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.preference.PreferenceUtils;
import net.miridor.orwell.Orwell;
import net.miridor.orwell.event.AvailableNotificationEvent;

/**
 * Tells the user that a free zone is in range. Once shown, it is not shown again at the same place
 * (PreferenceUtils.getAlreadyNotifyFreezone) and an AvailableNotificationEvent is recorded.
 */
public class AvailableNotification {
    public static final int NOTIFICATION_ID = 8822000;

    /**
     * Answers whether the notification was shown (false when the user turned the app's
     * notifications off).
     */
    public boolean notifyNow() {
        Context context = WifiPass.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = manager.areNotificationsEnabled();
        if (shown) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.icon_notification_app)
                    .setTicker(context.getString(R.string.free_zone_available_body))
                    .setContentTitle(context.getString(R.string.free_zone_available_title))
                    .setContentText(context.getString(R.string.free_zone_available_body));
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            manager.notify(NOTIFICATION_ID, builder.build());

            PreferenceUtils.setAlreadyNotifyFreezone(true);
            new Orwell().saveEvent(new AvailableNotificationEvent(context));
        }
        return shown;
    }
}
