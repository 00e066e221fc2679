package net.miridor.miridorCheckin.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.background.Notification;
import net.miridor.miridorCheckin.background.NotificationType;
import net.miridor.miridorCheckin.background.OpenWifiScanService;
import net.miridor.miridorCheckin.ui.HolderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Settings screen edits what the alarms and the notification read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsMenuOpensTheScreenWhereScreenOnKeepsHolderActivityOn() {
        final ActivityController<HolderActivity> holder = Robolectric.buildActivity(HolderActivity.class).setup();
        assertEquals(0, holder.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        assertTrue(shadowOf(holder.get()).clickMenuItem(R.id.menu_settings));
        final Intent intent = shadowOf(holder.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        holder.pause();
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        click(settings.get(), "PREF_SCREEN_ON");
        settings.pause();
        holder.resume();

        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                holder.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        holder.pause().stop();
    }

    @Test
    public void intervalChosenOnTheScreenIsTheAlarmsInterval() {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(settings, "PREF_UPDATE_INTERVAL");
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final int thirty = Arrays.asList(app.getResources().getStringArray(R.array.pref_update_interval_values)).indexOf("30");
        shadowOf(dialog).clickOnItem(thirty);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("30", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_UPDATE_INTERVAL", null));
        assertEquals(1, alarms().getScheduledAlarms().size());
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(OpenWifiScanService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void backgroundScanTurnedOffOnTheScreenCancelsTheAlarm() {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        WifiPass.getInstance().setupAlarms(app);
        assertEquals(1, alarms().getScheduledAlarms().size());

        click(settings, "PREF_SERVICE_ON");

        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_SERVICE_ON", true));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // the interval follows the switch
        assertFalse(settings.findPreference("PREF_UPDATE_INTERVAL").isEnabled());
    }

    @Test
    public void notificationFollowsTheScreen() {
        final Notification notification = new Notification(app);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse("a screen of the app left in front (not stopped) by an earlier test", WifiPass.isUIVisible());

        // off until turned on
        notification.showNotification(1, NotificationType.CONNECTION, "00:11:22:33:44:55", "FreeNet");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "PREF_NOTIFICATION");
        click(settings, "PREF_VIBRATION");

        notification.showNotification(2, NotificationType.CONNECTION, "00:11:22:33:44:66", "FreeNet");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        final android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertNull(shown.vibrate);
        assertEquals(android.app.Notification.DEFAULT_SOUND, shown.defaults & android.app.Notification.DEFAULT_SOUND);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Taps the preference's row on the screen. */
    @SuppressWarnings("deprecation")
    private static void click(final SettingsActivity settings, final String key) {
        final Preference preference = settings.findPreference(key);
        final ListView list = settings.getListView();
        final ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key + " is not on the screen");
    }
}
