package net.miridor.miridorCheckin.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import host.CurrentServer;
import host.ShadowWifiManager;
import host.StubServer;

import java.util.function.BooleanSupplier;

import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.ui.wifiscan.WifiListFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background jobs: the alarm and its scan service, the boot and network receivers, the notification. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private WifiPass app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        StubServer.start();
        app = (WifiPass) RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The host's position: a recent network fix, good enough for LocationRetriever at once
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(-23.5505);
        location.setLongitude(-46.6333);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds (worker threads of the engine go on meanwhile). */
    static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 60000L * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the alarm set for the scan service: the service it names is started as the system would. */
    private ServiceController<OpenWifiScanService> fireScanAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull("no alarm set", alarm);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(OpenWifiScanService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(OpenWifiScanService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void alarmStartsTheServiceWhoseCycleUploadsTheOpenNetwork() throws Exception {
        app.setupAlarms(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(15 * 60 * 1000L, alarm.interval);

        final ServiceController<OpenWifiScanService> first = fireScanAlarm();
        WifiListFragmentTest.awaitCycleEnd(app);
        runUntil("the service's stop", () -> shadowOf(first.get()).isStoppedBySelf());
        // the open network with Internet is joined and saved (each of its access points), counted, its position kept for the upload
        assertEquals("CafeOpen", ShadowWifiManager.joinedSsid());
        assertNotNull(app.getLocalData().getNetworks().getNetwork("02:00:00:00:00:01"));
        assertNotNull(app.getLocalData().getNetworks().getNetwork("02:00:00:00:00:05"));
        assertNull(app.getLocalData().getNetworks().getNetwork("02:00:00:00:00:02"));
        assertEquals(Long.valueOf(1), app.getLocalData().getNetworksConnected());
        assertEquals(Long.valueOf(1), app.getLocalData().getNetworksConnectedTotal());
        runUntil("the positions of both access points", () -> app.getLocalData().getNetworksPositions().getNetworksToUpload().size() == 2);

        // the next run of the alarm finds the device joined and uploads what waits
        final ServiceController<OpenWifiScanService> second = fireScanAlarm();
        WifiListFragmentTest.awaitCycleEnd(app);
        runUntil("the service's stop", () -> shadowOf(second.get()).isStoppedBySelf());
        runUntil("the upload", () -> CurrentServer.openNetworks().stream().anyMatch(n -> "02:00:00:00:00:01".equals(n.mac)));
        runUntil("the upload mark", () -> app.getLocalData().getNetworksPositions().getNetworksToUpload().isEmpty());
    }

    @Test
    public void bootReArmsTheAlarm() {
        app.cancelAlarms(app);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(OpenWifiScanService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serviceOffSetsNoAlarmAndStartsNoCycle() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_SERVICE_ON", false).commit();
        app.setupAlarms(app);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        Robolectric.buildService(OpenWifiScanService.class).create().startCommand(0, 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowWifiManager.scanCount());
    }

    @Test
    public void notificationShowsOncePerBssidUntilDisconnected() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_NOTIFICATION", true).commit();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowWifiManager.joinNow("CafeOpen");
        shadowOf(Looper.getMainLooper()).idle();
        String bssid = ShadowWifiManager.joinedBssid();
        Notification notification = new Notification(app);

        notification.showNotification(bssid.hashCode(), NotificationType.CONNECTION, bssid, "CafeOpen");
        assertEquals(1, shadowOf(manager).size());
        android.app.Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(NotificationType.CONNECTION.getTextId(), "CafeOpen"), shadowOf(shown).getContentText());
        assertTrue((shown.defaults & android.app.Notification.DEFAULT_SOUND) != 0);
        assertNotNull(shown.vibrate);

        // the user swipes it away: the same BSSID does not come again
        manager.cancelAll();
        notification.showNotification(bssid.hashCode(), NotificationType.CONNECTION, bssid, "CafeOpen");
        assertEquals(0, shadowOf(manager).size());

        // a disconnection hides it and forgets the BSSID: it comes again, now without sound or vibration
        notification.showNotification("other".hashCode(), NotificationType.CONNECTION, "other", "Other");
        notification.showNotification(bssid.hashCode(), NotificationType.CONNECTION, bssid, "CafeOpen");
        assertEquals(2, shadowOf(manager).size());
        ShadowWifiManager.setWifiOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        assertNull(shadowOf(manager).getNotification(NotificationType.CONNECTION.getId() ^ bssid.hashCode()));

        notification.showNotification(bssid.hashCode(), NotificationType.CONNECTION, bssid, "CafeOpen");
        shown = shadowOf(manager).getNotification(NotificationType.CONNECTION.getId() ^ bssid.hashCode());
        assertNotNull(shown);
        assertEquals(0, shown.defaults & android.app.Notification.DEFAULT_SOUND);
        assertNull(shown.vibrate);
    }

    @Test
    public void notificationIsNotShownWhenTurnedOffOrWhileTheUiIsVisible() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String bssid = "02:00:00:00:00:01";
        new Notification(app).showNotification(bssid.hashCode(), NotificationType.CONNECTION, bssid, "CafeOpen");
        assertEquals(0, shadowOf(manager).size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_NOTIFICATION", true).commit();
        WifiPass.setUIVisible(true);
        try {
            new Notification(app).showNotification(bssid.hashCode(), NotificationType.CONNECTION, bssid, "CafeOpen");
            assertEquals(0, shadowOf(manager).size());
        } finally {
            WifiPass.setUIVisible(false);
        }
    }

    @Test
    public void disconnectionKeepsTheTimeConnectedAndRemovesTheTemporaryConfigurations() throws Exception {
        ((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).startScan();
        ShadowWifiManager.joinNow("HomeSecure");
        ShadowWifiManager.joinNow("CafeOpen");
        shadowOf(Looper.getMainLooper()).idle();
        app.getLocalData().updateSsidsToDelete(new java.util.LinkedHashSet<String>(java.util.Arrays.asList("HomeSecure", "CafeOpen")));
        Thread.sleep(50);
        long before = app.getLocalData().getLiveTotalConnected(false);
        long running = app.getLocalData().getLiveTotalConnected(true) - before;
        assertTrue("the time on the open network runs", running >= 50);

        ShadowWifiManager.setWifiOn(false);
        shadowOf(Looper.getMainLooper()).idle();

        // the time on the open network is added to the totals; the temporary configurations are gone
        assertTrue(app.getLocalData().getLiveTotalConnected(false) >= before + running);
        assertEquals(app.getLocalData().getLiveTotalConnected(false), app.getLocalData().getLiveTotalConnected(true));
        assertFalse(ShadowWifiManager.configuredSsids().contains("HomeSecure"));
        assertFalse(ShadowWifiManager.configuredSsids().contains("CafeOpen"));
        assertTrue(app.getLocalData().getSsidsToDelete().isEmpty());
    }
}
