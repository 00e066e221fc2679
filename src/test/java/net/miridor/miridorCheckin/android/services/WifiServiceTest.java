package net.miridor.miridorCheckin.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Callable;

import host.ShadowWifiManager;

import net.miridor.miridorCheckin.OldCoreHarness;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.androidNotifications.infomessage.InfoMessageState;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.wifi.WifiState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    private OldCoreHarness harness;

    @Before
    public void setUp() {
        harness = new OldCoreHarness();
    }

    @After
    public void tearDown() {
        harness.stopService();
    }

    @Test
    public void serviceModeRunsTheTokensSync() throws Exception {
        harness.startService();

        assertEquals(RunningMode.SERVICE, ZonaGratis.getInstance().getRunningMode());

        // the bundled first page lands in the wifi table
        final MainStorage storage = ZonaGratis.getMainStorage();
        OldCoreHarness.waitFor("the bundled tokens", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storage.getWifi().isThisNetworkZonaGratis("02:00:00:00:00:03");
            }
        });
        assertEquals("zq9dyDXUjb/RFuZbnb8feq7CiXMJgxIUPGyyby5aCRI=", storage.getWifi().getPassword("02:00:00:00:00:03"));

        // the last page comes from the server once the engine is connected, and the sync is recorded
        OldCoreHarness.waitFor("the sync to finish", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storage.getAppStates().getLastSyncTimestamp() > 0;
            }
        });
        assertEquals(2, storage.getTokensControl().getLastIndexSync());
    }

    @Test
    public void withoutConnectionOnlyTheBundledPageIsTakenAndTheSyncEndsOnceConnected() throws Exception {
        ShadowWifiManager.setNetworks();
        harness.startService();

        final MainStorage storage = ZonaGratis.getMainStorage();
        OldCoreHarness.waitFor("the bundled tokens", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storage.getWifi().isThisNetworkZonaGratis("02:00:00:00:00:04");
            }
        });
        final int scans = ShadowWifiManager.scanCount();
        OldCoreHarness.waitFor("two more scans", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowWifiManager.scanCount() >= scans + 2;
            }
        });
        // the last page is the server's: not asked while not connected, so no sync is recorded
        assertEquals(0L, storage.getAppStates().getLastSyncTimestamp());
        assertEquals(2, storage.getTokensControl().getCurrentSyncPage());

        ShadowWifiManager.setNetworks("CafeOpen | 02:00:00:00:00:01 | [ESS] | -55 | | yes");
        OldCoreHarness.waitFor("the sync to finish", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return storage.getAppStates().getLastSyncTimestamp() > 0;
            }
        });
        assertEquals("02:00:00:00:00:01", ShadowWifiManager.joinedBssid());
        assertTrue(storage.getWifi().isThisNetworkZonaGratis("02:00:00:00:00:03"));
    }

    @Test
    public void serviceStartedWithWifiOffScansOnceTheUserTurnsItOn() {
        ShadowWifiManager.setWifiOn(false);
        harness.startService();
        OldCoreHarness.waitFor("the engine to find Wi-Fi off", new Callable<Boolean>() {
            public Boolean call() {
                return ZonaGratis.getWifiEngine().getStateMachine().currentStateIs(WifiState.WIFI_OFF);
            }
        });

        ShadowWifiManager.setWifiOn(true);
        OldCoreHarness.waitFor("a scan", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowWifiManager.scanCount() > 0;
            }
        });
    }

    @Test
    public void serviceTurnedOffInTheSettingsStartsNoEngine() {
        MainStorage storage = new MainStorage(RuntimeEnvironment.getApplication());
        ContentValues off = new ContentValues();
        off.put("settings_service", 2);
        storage.getWritableDatabase().update("app_states", off, null, null);
        storage.close();
        harness.startService();
        OldCoreHarness.idle(5000);
        assertEquals(0, ShadowWifiManager.scanCount());
    }

    @Test
    public void connectedServicePostsTheServersInfoMessageForTheSplashScreen() {
        harness.startService();

        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        OldCoreHarness.waitFor("the info message notification", new Callable<Boolean>() {
            public Boolean call() {
                return infoMessage(manager) != null;
            }
        });
        Notification note = infoMessage(manager);
        assertEquals("A new map of free networks", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.DEFAULT_VIBRATE, note.defaults); // as stored: vibrate 1 = on, sound 2 = off

        Intent opens = Shadows.shadowOf(note.contentIntent).getSavedIntent();
        assertEquals("net.miridor.miridorCheckin.android.activities.SplashActivity", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("from-notification", false));
        assertTrue(opens.getBooleanExtra("info-message-from-notification", false));
        assertEquals("The map now shows the free networks around you.", opens.getStringExtra("info-message-text"));

        // the info message's next check polls again only when a C2DM message asked for it
        manager.cancelAll();
        ZonaGratis.getInfoMessage().getStateMachine().changeState(InfoMessageState.CHECK_SHARED_PREFERENCES);
        OldCoreHarness.idle(15000);
        assertNull(infoMessage(manager));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "NEW_MESSAGE"));
        OldCoreHarness.idle(100);
        ZonaGratis.getInfoMessage().getStateMachine().changeState(InfoMessageState.CHECK_SHARED_PREFERENCES);
        OldCoreHarness.waitFor("the poll the message asked for", new Callable<Boolean>() {
            public Boolean call() {
                return infoMessage(manager) != null;
            }
        });
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ZG_FILE", Context.MODE_PRIVATE).getBoolean("ZG_POLL_SERVER", true));
    }

    private static Notification infoMessage(NotificationManager manager) {
        for (Notification note : Shadows.shadowOf(manager).getAllNotifications()) {
            if ("News".equals(note.extras.getString(Notification.EXTRA_TITLE))) {
                return note;
            }
        }
        return null;
    }
}
