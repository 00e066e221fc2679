package net.miridor.miridorCheckin.background;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.app.TaskStackBuilder;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.ui.HolderActivity;
import net.miridor.miridorCheckin.ui.LauncherActivity;

/**
 * Shows and cancels status bar notifications. Ids are the type id XOR a per-network hash, so each
 * network gets its own slot.
 */
public class Notification {

    public static final String FROM_NOTIFICATION = "from_notification";
    
    private final Context context;

    public Notification(Context context) {
        this.context = context;
    }

    /**
     * mac must be the same value passed to showNotification, or the cancel targets a different id.
     */
    public void hideNotification(final int mac, NotificationType reason) {
        final NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(reason.getId() ^ mac);
    }

    public void showNotification(final int mac, NotificationType reason, String bssid, String... parameterValues) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        boolean visible = WifiPass.isUIVisible();
        boolean shouldNotify = sharedPref.getBoolean("PREF_NOTIFICATION", false);
        // Notifies only while no UI is visible and the user has turned notifications on. The
        // preference is off when never set.
        if (!visible && shouldNotify) {
            // Compares with the last notified bssid and records it. The same bssid is not notified
            // again until the disconnect handler clears that record.
            if (WifiPass.getInstance().getLocalData().checkIfChangedAndRegisterLastBssidToNotify(bssid)) {
                int notificationId = reason.getId() ^ mac;
                LogWifiPass.debug(OpenWifiScanService.class, String.format("Will notify %d for bssid: %s", notificationId, bssid));

                boolean soundEffect;
                boolean vibration;
                // This record is kept apart from the notify record, so a bssid notified again can
                // come without sound or vibration.
                if (!WifiPass.getInstance().getLocalData().checkIfChangedAndRegisterLastBssidToMakeSoundAndVib(bssid)) {
                    LogWifiPass.debug(OpenWifiScanService.class, String.format("Will NOT put sound and vib on notification %d because user already know about this bssid: %s", notificationId, bssid));
                    soundEffect = false;
                    vibration = false;
                } else {
                    soundEffect = sharedPref.getBoolean("PREF_SOUND_EFFECT", true);
                    vibration = sharedPref.getBoolean("PREF_VIBRATION", true);
                }
                int mDefaults = 0;
                if (soundEffect) {
                    mDefaults |= android.app.Notification.DEFAULT_SOUND;
                }

                // Resource ints are copied into a long array because setVibrate takes long[].
                int[] vibrationPatternArray = context.getResources().getIntArray(R.array.vibration_pattern_array);
                long[] vibrationPattern = new long[vibrationPatternArray.length];
                for (int i = 0; i < vibrationPatternArray.length; i++) {
                    vibrationPattern[i] = vibrationPatternArray[i];
                }

                android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                        .setAutoCancel(true)
                        .setUsesChronometer(true)
                        .setDefaults(mDefaults)
                        .setPriority(android.app.Notification.PRIORITY_DEFAULT)
                        .setTicker(context.getString(reason.getTextId(), (Object[]) parameterValues))
                        .setContentTitle(context.getString(reason.getTitleId()))
                        .setContentText(context.getString(reason.getTextId(), (Object[]) parameterValues))
                        .setSmallIcon(reason.getSmallIconId())
                        .setLargeIcon(reason.getLargeIcon(context));
                if (vibration) {
                    builder.setVibrate(vibrationPattern);
                }
                Intent intent = new Intent(context, HolderActivity.class);
                intent.putExtra(FROM_NOTIFICATION, true);

                // Builds a back stack, so pressing back from HolderActivity goes to
                // LauncherActivity's parent chain rather than leaving the app.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // Adds the back stack
                stackBuilder.addParentStack(LauncherActivity.class);
                // Adds the Intent to the top of the stack
                stackBuilder.addNextIntent(intent);
                // Gets a PendingIntent containing the entire back stack
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                builder.setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                android.app.Notification notification = builder.build();
                mNotificationManager.notify(notificationId, notification);
            } else {
                LogWifiPass.debug(OpenWifiScanService.class, String.format("Will NOT notify %d for bssid: %s because last bssid was the same", reason.getId() ^ mac, bssid));
            }
        } else {
            LogWifiPass.debug(OpenWifiScanService.class, String.format("Will NOT notify %d for bssid: %s because: WifiListFragment is visible? %s; notify? %s",
                    reason.getId() ^ mac, bssid, visible, shouldNotify));
        }
    }
}
