/*
 * Runs the old core's service end to end: each test starts the service through OldCoreHarness,
 * then polls shared state until a background effect shows, and asserts on it. The shared state is
 * ZonaGratis's main storage, the shadowed Wi-Fi manager and the notification manager. The token
 * sync goes by pages. The bundled first page lands without any network, the last page needs the
 * server and so a joined network, and only a finished sync leaves a nonzero last-sync timestamp. A
 * new harness is built before each test and its service is stopped after it.
 */
package net.miridor.miridorCheckin.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Callable;

import host.ShadowWifiManager;

import net.miridor.miridorCheckin.OldCoreHarness;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.storage.MainStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    /**
     * Built anew for each test; startService must run before storage is read, because every
     * assertion reads state the running service fills.
     */
    private OldCoreHarness harness;

    @Before
    public void setUp() {
        harness = new OldCoreHarness();
    }

    @After
    public void tearDown() {
        // Runs even when an assertion failed, so the next test does not start while this test's
        // service still writes to storage.
        harness.stopService();
    }

    @Test
    public void serviceModeRunsTheTokensSync() throws Exception {
        harness.startService();

        // The harness start must leave the core in SERVICE mode; the token sync the rest of the
        // test waits on belongs to that mode.
        assertEquals(RunningMode.SERVICE, ZonaGratis.getInstance().getRunningMode());

        // the bundled first page lands in the wifi table
        final MainStorage storage = ZonaGratis.getMainStorage();
        // waitFor polls the Callable until it answers true; the page is written by the service's
        // background work, so reading at once would race it.
        OldCoreHarness.waitFor("the bundled tokens", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storage.getWifi().isThisNetworkZonaGratis("02:00:00:00:00:03");
            }
        });
        // The stored value must equal the bundled entry for that BSSID exactly; it is compared as
        // a whole string.
        assertEquals("zq2icGWFqu/AHsEiex8wrc7RrWLCbaOGSBieof8kLTC=", storage.getWifi().getPassword("02:00:00:00:00:03"));

        // the last page comes from the server once the engine is connected, and the sync is recorded
        OldCoreHarness.waitFor("the sync to finish", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The timestamp stays 0 until a sync completes, so any positive value marks the
                // sync's end.
                return storage.getAppStates().getLastSyncTimestamp() > 0;
            }
        });
        // Page 2 is the last page; the second test shows it is the one that waits for a
        // connection.
        assertEquals(2, storage.getTokensControl().getLastIndexSync());
    }

    @Test
    public void withoutConnectionOnlyTheBundledPageIsTakenAndTheSyncEndsOnceConnected() throws Exception {
        // No networks around, so nothing can be joined and the server page cannot be fetched.
        ShadowWifiManager.setNetworks();
        harness.startService();

        final MainStorage storage = ZonaGratis.getMainStorage();
        OldCoreHarness.waitFor("the bundled tokens", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storage.getWifi().isThisNetworkZonaGratis("02:00:00:00:00:04");
            }
        });
        // Baseline taken once the bundled page is in; two more scans give the service at least two
        // tries at the server page before the test checks that none succeeded.
        final int scans = ShadowWifiManager.scanCount();
        OldCoreHarness.waitFor("two more scans", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowWifiManager.scanCount() >= scans + 2;
            }
        });
        // the last page is the server's: not asked while not connected, so no sync is recorded
        assertEquals(0L, storage.getAppStates().getLastSyncTimestamp());
        // Current page 2 means page 1 is done and the server's page 2 is still pending.
        assertEquals(2, storage.getTokensControl().getCurrentSyncPage());

        // Fields are SSID, BSSID, capabilities, level, an empty field and the Internet mark; one
        // open network with Internet lets the service join and finish the sync.
        ShadowWifiManager.setNetworks("CafeOpen | 02:00:00:00:00:01 | [ESS] | -55 | | yes");
        OldCoreHarness.waitFor("the sync to finish", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storage.getAppStates().getLastSyncTimestamp() > 0;
            }
        });
        // The joined BSSID shows the sync went through the network just added.
        assertEquals("02:00:00:00:00:01", ShadowWifiManager.joinedBssid());
        assertTrue(storage.getWifi().isThisNetworkZonaGratis("02:00:00:00:00:03"));
    }

    @Test
    public void connectedServicePostsTheServersInfoMessageForTheSplashScreen() {
        harness.startService();

        // Same application-wide manager the service posts to, so its shadow sees the service's
        // notifications.
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        OldCoreHarness.waitFor("the info message notification", new Callable<Boolean>() {
            public Boolean call() {
                return infoMessage(manager) != null;
            }
        });
        // Read again after the wait; infoMessage returns the first notification titled News.
        Notification note = infoMessage(manager);
        assertEquals("A new map of free networks", note.extras.getString(Notification.EXTRA_TEXT));

        // contentIntent is a PendingIntent; the shadow hands back the Intent it wraps, so target
        // and extras are checked without firing it.
        Intent opens = Shadows.shadowOf(note.contentIntent).getSavedIntent();
        assertEquals("net.miridor.miridorCheckin.android.activities.SplashActivity", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("from-notification", false));
        assertTrue(opens.getBooleanExtra("info-message-from-notification", false));
        assertEquals("The map now shows the free networks around you.", opens.getStringExtra("info-message-text"));
    }

    /**
     * Returns the first posted notification whose title extra is News, or null when none is up
     * yet, which the wait above treats as not yet.
     */
    private static Notification infoMessage(NotificationManager manager) {
        for (Notification note : Shadows.shadowOf(manager).getAllNotifications()) {
            if ("News".equals(note.extras.getString(Notification.EXTRA_TITLE))) {
                return note;
            }
        }
        return null;
    }
}
