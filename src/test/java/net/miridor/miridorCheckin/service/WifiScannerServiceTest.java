package net.miridor.miridorCheckin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import com.drabeza.wifienginev49.WifiSecurity;

import net.miridor.miridorCheckin.db.dao.OrwellEventDAO;
import net.miridor.miridorCheckin.entities.Hotspot;
import net.miridor.orwell.event.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import host.ShadowWifiManager;
import host.StubServer;

/**
 * The scanner service on the device stand-in's networks (stubs/host/host/wifi_networks.txt): open
 * CafeOpen (two access points, reaches the Internet), open PlazaOpen (captive, no Internet),
 * secured HomeSecure and OldWep. /internet_test of the stand-in server answers from the network
 * joined.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScannerServiceTest {
    private static final String PREFIX = "net.miridor.miridorCheckin.action.";

    private Application app;
    private NotificationManager notificationManager;
    private int startId;
    private Looper intentLooper;
    private Looper commandLooper;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the scanner's database is one for the process, so it outlives each test's Application
        OrwellEventDAO.getDao().deleteBuilder().delete();
        OrwellEventDAO.getDao().executeRaw("delete from hotspot_processed");
    }

    /** Creates the service and finds its two threads (those started by its onCreate). */
    private ServiceController<WifiScannerService> create() {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<WifiScannerService> service = Robolectric.buildService(WifiScannerService.class).create();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread instanceof HandlerThread) {
                if (thread.getName().equals("IntentService[SCANNER_SERVICE]")) {
                    intentLooper = ((HandlerThread) thread).getLooper();
                } else if (thread.getName().equals("SCANNER_HANDLER")) {
                    commandLooper = ((HandlerThread) thread).getLooper();
                }
            }
        }
        return service;
    }

    /** Gives the intent to the service and lets its intent thread, then its command thread, run all they have. */
    private void send(ServiceController<WifiScannerService> service, String action) {
        service.withIntent(new Intent(action)).startCommand(0, ++startId);
        shadowOf(intentLooper).idle();
        shadowOf(commandLooper).idle();
    }

    private List<Intent> scanBroadcasts() {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(PREFIX + "SCAN_PROCESS")) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private List<String> scanActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : scanBroadcasts()) {
            actions.add(intent.getAction().substring(PREFIX.length()));
        }
        return actions;
    }

    /** ssid, status, freezone of each saved hotspot, by SSID. */
    private static List<String> savedHotspots() throws Exception {
        List<String> rows = new ArrayList<String>();
        for (String[] row : OrwellEventDAO.getDao().queryRaw("select ssid, status, freezone from hotspot_processed order by ssid").getResults()) {
            rows.add(row[0] + " " + row[1] + " " + row[2]);
        }
        return rows;
    }

    private static long countEvents(int eventId) throws Exception {
        return OrwellEventDAO.getDao().queryBuilder().where().eq("event_id", eventId).countOf();
    }

    @Test
    public void scanBroadcastsProgressAndTotalAndSavesTheHotspots() throws Exception {
        ServiceController<WifiScannerService> service = create();
        send(service, WifiScannerService.SCANNER_START_ACTION);

        assertEquals(1, ShadowWifiManager.scanCount());
        assertEquals(Arrays.asList("SCAN_PROCESS_START_ACTION", "SCAN_PROCESS_TOTAL_HOTSPOTS_ACTION",
                "SCAN_PROCESS_START_LAST_ACTION", "SCAN_PROCESS_STOP_LAST_ACTION", "SCAN_PROCESS_HOTSPOTS_FINISHED_ACTION",
                "SCAN_PROCESS_STOP_ACTION"), scanActions());
        // the open networks, one per name: PlazaOpen (-50) and CafeOpen (-55), tested in that order
        assertEquals(2, scanBroadcasts().get(1).getIntExtra(WifiScannerService.TOTAL_HOTSPOT_EXTRA, -1));
        Hotspot last = (Hotspot) scanBroadcasts().get(2).getSerializableExtra(WifiScannerService.HOTSPOT_EXTRA);
        assertEquals("CafeOpen", last.getFilteredSsid());
        assertTrue(last.isFreezone());
        assertEquals(Arrays.asList("CafeOpen 2 1", "PlazaOpen 2 0"), savedHotspots());
        // a scan that ran to its end stops the service
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void scanStartedWhileConnectedGoesBackToThatNetworkAndSavesIt() throws Exception {
        ShadowWifiManager.joinNow("HomeSecure");
        ServiceController<WifiScannerService> service = create();
        send(service, WifiScannerService.SCANNER_START_ACTION);

        List<String> actions = scanActions();
        assertEquals(Arrays.asList("SCAN_PROCESS_RECONNECTED_ACTION", "SCAN_PROCESS_STOP_ACTION"), actions.subList(actions.size() - 2, actions.size()));
        Hotspot reconnected = (Hotspot) scanBroadcasts().get(actions.size() - 2).getSerializableExtra(WifiScannerService.HOTSPOT_EXTRA);
        assertEquals("HomeSecure", reconnected.getFilteredSsid());
        assertEquals("HomeSecure", ShadowWifiManager.joinedSsid());
        assertEquals(Arrays.asList("CafeOpen 2 1", "HomeSecure 0 0", "PlazaOpen 2 0"), savedHotspots());
        service.destroy();
    }

    @Test
    public void cancelStopsARunningScanAndTheService() throws Exception {
        ServiceController<WifiScannerService> service = create();
        // the radio is held, so the scan stops at its first call to it
        Field lockField = ShadowWifiManager.class.getDeclaredField("LOCK");
        lockField.setAccessible(true);
        Object radio = lockField.get(null);
        synchronized (radio) {
            service.withIntent(new Intent(WifiScannerService.SCANNER_START_ACTION)).startCommand(0, ++startId);
            shadowOf(intentLooper).idle();
            Thread commandThread = commandLooper.getThread();
            long end = System.currentTimeMillis() + 10000;
            while (!waitsForTheRadio(commandThread) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(waitsForTheRadio(commandThread));

            service.withIntent(new Intent(WifiScannerService.SCANNER_CANCEL_ACTION)).startCommand(0, ++startId);
            shadowOf(intentLooper).idle();
        }
        shadowOf(commandLooper).idle();

        // the hotspots were found but none was tested
        assertEquals(Arrays.asList("SCAN_PROCESS_START_ACTION", "SCAN_PROCESS_TOTAL_HOTSPOTS_ACTION", "SCAN_PROCESS_STOP_ACTION"), scanActions());
        assertEquals(Arrays.asList("CafeOpen 0 0", "PlazaOpen 0 0"), savedHotspots());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private static boolean waitsForTheRadio(Thread thread) {
        if (thread.getState() == Thread.State.BLOCKED) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(ShadowWifiManager.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void cancelBeforeTheScanRunsKeepsItFromRunning() throws Exception {
        ServiceController<WifiScannerService> service = create();
        // the command thread is held, so the scan is still queued when the cancel comes
        shadowOf(commandLooper).pause();
        service.withIntent(new Intent(WifiScannerService.SCANNER_START_ACTION)).startCommand(0, ++startId);
        shadowOf(intentLooper).idle();
        service.withIntent(new Intent(WifiScannerService.SCANNER_CANCEL_ACTION)).startCommand(0, ++startId);
        shadowOf(intentLooper).idle();
        shadowOf(commandLooper).unPause();
        shadowOf(commandLooper).idle();

        assertEquals(0, ShadowWifiManager.scanCount());
        assertEquals(new ArrayList<String>(), scanActions());

        // a new start scans again
        send(service, WifiScannerService.SCANNER_START_ACTION);
        assertEquals(1, ShadowWifiManager.scanCount());
        service.destroy();
    }

    @Test
    public void backgroundScanNearAFreeZoneNotifiesOnceAndRecordsTheEvent() throws Exception {
        ServiceController<WifiScannerService> service = create();
        send(service, WifiScannerService.BACKGROUND_SCANNER_START_ACTION);

        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        Notification notification = shadowOf(notificationManager).getNotification(net.miridor.miridorCheckin.notification.AvailableNotification.NOTIFICATION_ID);
        assertEquals(app.getString(net.miridor.miridorCheckin.R.string.free_zone_available_title), shadowOf(notification).getContentTitle());
        // CafeOpen, the one free zone, was the last hotspot tested; the event was taken while joined to it
        assertEquals(1, countEvents(Event.FREEZONE_BACKGROUND_EVENT));
        Event event = OrwellEventDAO.getDao().queryBuilder().where().eq("event_id", Event.FREEZONE_BACKGROUND_EVENT).queryForFirst();
        assertEquals(Integer.valueOf(WifiSecurity.OPEN.ordinal()), event.getWifiType());
        assertEquals(1, countEvents(Event.AVAILABLE_NOTIFICATION_EVENT));
        assertEquals("CafeOpen", PreferenceManager.getDefaultSharedPreferences(app).getString("LAST_NOTIFICATION_FREE_ZONE", null));

        // the next scan at the same place does not notify again
        notificationManager.cancelAll();
        send(service, WifiScannerService.BACKGROUND_SCANNER_START_ACTION);
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
        assertEquals(2, countEvents(Event.FREEZONE_BACKGROUND_EVENT));
        assertEquals(1, countEvents(Event.AVAILABLE_NOTIFICATION_EVENT));
        service.destroy();
    }

    @Test
    public void backgroundScanAtAnotherPlaceNotifiesAgain() throws Exception {
        ServiceController<WifiScannerService> service = create();
        send(service, WifiScannerService.BACKGROUND_SCANNER_START_ACTION);
        notificationManager.cancelAll();

        ShadowWifiManager.setNetworks("StationOpen | 02:00:00:00:01:01 | [ESS] | -60 |  | yes",
                "StationShop | 02:00:00:00:01:02 | [WPA2-PSK-CCMP][ESS] | -65 | key | yes");
        send(service, WifiScannerService.BACKGROUND_SCANNER_START_ACTION);

        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        assertEquals(2, countEvents(Event.AVAILABLE_NOTIFICATION_EVENT));
        assertEquals("StationOpen", PreferenceManager.getDefaultSharedPreferences(app).getString("LAST_NOTIFICATION_FREE_ZONE", null));
        service.destroy();
    }

    @Test
    public void backgroundScanRecordsTheFreeZoneOnceWhenWeakerHotspotsAreTestedAfterIt() throws Exception {
        ShadowWifiManager.setNetworks("StationOpen | 02:00:00:00:01:01 | [ESS] | -60 |  | yes",
                "StationCaptive | 02:00:00:00:01:03 | [ESS] | -70 |  | no");
        ServiceController<WifiScannerService> service = create();
        send(service, WifiScannerService.BACKGROUND_SCANNER_START_ACTION);

        assertEquals(1, countEvents(Event.FREEZONE_BACKGROUND_EVENT));
        service.destroy();
    }

    @Test
    public void backgroundScanConnectsByItselfWhenAllowed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_CONNECT_AUTOMATIC", true).commit();
        ServiceController<WifiScannerService> service = create();
        send(service, WifiScannerService.BACKGROUND_SCANNER_START_ACTION);

        assertEquals("CafeOpen", ShadowWifiManager.joinedSsid());
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(app.getString(net.miridor.miridorCheckin.R.string.free_zone_connected_title), shadowOf(notification).getContentTitle());
        assertEquals(0, countEvents(Event.AVAILABLE_NOTIFICATION_EVENT));
        service.destroy();
    }

    @Test
    public void backgroundScanDoesNothingWhileConnectedOrWhenWifiMayNotBeTurnedOn() throws Exception {
        ServiceController<WifiScannerService> service = create();
        ShadowWifiManager.joinNow("HomeSecure");
        send(service, WifiScannerService.BACKGROUND_SCANNER_START_ACTION);
        assertEquals(0, ShadowWifiManager.scanCount());

        ShadowWifiManager.setWifiOn(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_NOT_TURN_ON_WIFI", true).commit();
        send(service, WifiScannerService.BACKGROUND_SCANNER_START_ACTION);
        assertEquals(0, ShadowWifiManager.scanCount());
        assertFalse(ShadowWifiManager.isWifiOn());
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
        service.destroy();
    }
}
