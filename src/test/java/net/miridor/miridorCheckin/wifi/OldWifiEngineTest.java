/*
 * Drives the Wi-Fi engine end to end under Robolectric. Each test sets up the visible networks or
 * the device position, starts the service through OldCoreHarness and then polls with
 * OldCoreHarness.waitFor before asserting. It polls until the engine's state machine, the scan
 * counter, the MainStorage tables or ZgServer reach the awaited value, because those results
 * appear only after the running service acts. The test never holds the engine, storage or sync
 * objects itself. It reaches them each time through static ZonaGratis accessors, so it always sees
 * whatever the started service is using.
 */
package net.miridor.miridorCheckin.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import host.ShadowWifiManager;
import host.ZgServer;

import net.miridor.miridorCheckin.OldCoreHarness;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.util.xaui.WifiInternationalCode;
import net.miridor.miridorCheckin.util.xaui.WifiMainController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older Wi-Fi engine, run by WifiService in service mode on the radio's and server's
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class OldWifiEngineTest {

    /**
     * A new harness is built before every test, and each test decides when to call startService on
     * it.
     */
    private OldCoreHarness harness;

    @Before
    public void setUp() {
        harness = new OldCoreHarness();
    }

    @After
    public void tearDown() {
        // Stopping in @After still runs when a test fails, so the service from one test does not
        // keep running into the next.
        harness.stopService();
    }

    /**
     * Polls the engine's current state until it is exactly the given one, compared by identity.
     */
    private static void waitForState(final WifiState state) {
        OldCoreHarness.waitFor("the engine in " + state, new Callable<Boolean>() {
            public Boolean call() {
                return ZonaGratis.getWifiEngine().getStateMachine().getCurrentState() == state;
            }
        });
    }

    /**
     * No setNetworks call is made here, so this test relies on the networks the Wi-Fi shadow
     * starts with.
     */
    @Test
    public void connectsToNetworkWithSharedKeyAndMarksItZonaGratis() {
        // HomeSecure's key comes from the bundled token page, encrypted
        harness.startService();

        waitForState(WifiState.CONNECTED_ZG);

        assertEquals("02:00:00:00:00:03", ShadowWifiManager.joinedBssid());
        assertTrue(ZonaGratis.getWifiEngine().isConnectedInZonaGratis());
        assertTrue(ZonaGratis.isZonaGratis("02:00:00:00:00:03", WifiSecurity.WPA));
    }

    @Test
    public void openNetworkWithoutInternetGoesOnTheBlacklistAfterItsFailures() throws Exception {
        ShadowWifiManager.setNetworks("PlazaOpen | 02:00:00:00:00:02 | [ESS] | -50 | | no");
        // The position is given to the shadowed LocationManager before startService, so it is
        // already there when the engine first reads the last known location.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-23.55);
        here.setLongitude(-46.63);
        here.setAccuracy(30f);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        harness.startService();

        final MainStorage storage = ZonaGratis.getMainStorage();
        OldCoreHarness.waitFor("PlazaOpen on the blacklist", new Callable<Boolean>() {
            public Boolean call() {
                return storage.getConnectionAttempts().isBadNetwork("02:00:00:00:00:02");
            }
        });
        // By the time the BSSID is flagged bad, at least two failed rows must exist in
        // connection_attempts.
        assertTrue(attempts(storage, "02:00:00:00:00:02") >= 2);

        // the engine goes on scanning but joins it no more (a try already under way may still end)
        waitForScans(2);
        // The baseline is taken only after two scans have passed, so any late failure is already
        // counted and later scans must add nothing.
        final int failures = attempts(storage, "02:00:00:00:00:02");
        waitForScans(3);
        assertEquals(failures, attempts(storage, "02:00:00:00:00:02"));
        // Being blacklisted, the network must not leave the engine connected to a non-Zona Gratis
        // network.
        assertFalse(ZonaGratis.getWifiEngine().getStateMachine().getCurrentState() == WifiState.CONNECTED_NOT_ZG);
    }

    @Test
    public void keySharedAfterUserPickedConnectionReachesServerEncryptedAndComesBackInTokenPage() throws Exception {
        ShadowWifiManager.setNetworks("FriendNet | 02:00:00:00:00:09 | [WPA2-PSK-CCMP][ESS] | -40 | friend-pass | yes");
        harness.startService();

        // changeConnectedNetworkTo takes the last scan list, so the test waits for that list to be
        // non-empty first.
        OldCoreHarness.waitFor("a scan with FriendNet", new Callable<Boolean>() {
            public Boolean call() {
                return !ZonaGratis.getWifiEngine().getLastScanResult().isEmpty();
            }
        });

        // the user picks FriendNet and types its key (ShareDialog encrypts it)
        final String typed = WifiMainController.filterTheWifiCodec(WifiInternationalCode.getWifiCode(), "friend-pass");
        // The call runs off the test thread and publishes its Boolean through the AtomicReference,
        // where null means not finished yet; the waitFor below polls for that.
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        Thread user = new Thread(new Runnable() {
            public void run() {
                WifiEngine engine = ZonaGratis.getWifiEngine();
                result.set(engine.changeConnectedNetworkTo("02:00:00:00:00:09", engine.getLastScanResult(), typed));
            }
        });
        user.start();
        OldCoreHarness.waitFor("the user's connection", new Callable<Boolean>() {
            public Boolean call() {
                return result.get() != null;
            }
        });
        assertTrue(result.get());
        assertEquals("02:00:00:00:00:09", ShadowWifiManager.joinedBssid());

        // the key reaches the server encrypted
        OldCoreHarness.waitFor("the shared key on the server", new Callable<Boolean>() {
            public Boolean call() {
                return ZgServer.tokenOf("02:00:00:00:00:09") != null;
            }
        });
        String kept = ZgServer.tokenOf("02:00:00:00:00:09").token;
        // The server must hold something other than the plain key, yet cleanWifiCode with the same
        // wifi code must turn it back into friend-pass.
        assertNotEquals("friend-pass", kept);
        assertEquals("friend-pass", WifiMainController.cleanWifiCode(WifiInternationalCode.getWifiCode(), kept));

        // a token page of the server brings it into the wifi table, where it decrypts back to the key
        final MainStorage storage = ZonaGratis.getMainStorage();
        // The test first waits for the engine's own row, then deletes it, so a value that comes
        // back afterwards can only have come from a server sync.
        OldCoreHarness.waitFor("the engine's own record of the shared key", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return kept.equals(storage.getWifi().getPassword("02:00:00:00:00:09"));
            }
        });
        storage.getWritableDatabase().delete("wifi", "mac = ?", new String[] { "02:00:00:00:00:09" });
        // The stored sync position is moved back to 2 before syncing, so the server's token page
        // with this key is fetched again.
        storage.getTokensControl().updateLastIndexSync(2);
        // A one-element array serves as a counter that the anonymous Callable can change.
        final int[] polls = { 0 };
        OldCoreHarness.waitFor("the server's page in the wifi table", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A sync is forced only on polls 0, 50, 100 and so on, not on every check.
                if (polls[0]++ % 50 == 0) {
                    ZonaGratis.getSyncTokens().forceSyncRightNow();
                }
                return kept.equals(storage.getWifi().getPassword("02:00:00:00:00:09"));
            }
        });
        assertEquals("friend-pass", WifiMainController.cleanWifiCode(WifiInternationalCode.getWifiCode(),
                storage.getWifi().getPassword("02:00:00:00:00:09")));
    }

    private static void waitForScans(int more) {
        // The target is fixed once from the current count, so the wait counts scans that happen
        // after this call.
        final int target = ShadowWifiManager.scanCount() + more;
        OldCoreHarness.waitFor(more + " more scans", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowWifiManager.scanCount() >= target;
            }
        });
    }

    /**
     * Counts the rows for this MAC whose success column is "0", which are the failed attempts, and
     * closes the cursor in finally even if counting throws.
     */
    private static int attempts(MainStorage storage, String mac) {
        Cursor c = storage.getReadableDatabase().query("connection_attempts", null, "mac = ? AND success = ?",
                new String[] { mac, "0" }, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
