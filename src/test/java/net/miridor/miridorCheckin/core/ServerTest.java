/*
 * Exercises WifiPass's server client against the server started by StubServer, both through direct
 * calls and through the paths that end in a server request. Answers that arrive on background
 * threads reach the test through a blocking queue. Work that runs on the main looper, such as
 * taking a network's position, is driven by idleUntil. The server is shared by every test, so
 * counts are compared before and after, and the uploaded network carries a unique BSSID.
 */
package net.miridor.miridorCheckin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.drabeza.wifienginev49.CycleResultCallback;

import host.CurrentServer;
import host.MapServer;
import host.ShadowWifiManager;
import host.StubServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.miridor.miridorCheckin.CommonCycleCallback;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.server.from.NetworksCountBean;
import net.miridor.miridorCheckin.util.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WifiPass's server client (io.wpserver.Server) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private WifiPass app;

    @Before
    public void setUp() {
        StubServer.start();
        app = (WifiPass) RuntimeEnvironment.getApplication();
    }

    private NetworksCountBean count() throws InterruptedException {
        // The callback runs on another thread; the queue hands its answer to the test thread.
        final BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
        app.getServer().getNetworksCountInThread(new Callback<NetworksCountBean>() {
            @Override
            public void callback(NetworksCountBean result, Throwable exception) {
                // The exception goes in when there is no result; the instanceof check below then
                // fails with the exception's text as its message.
                answer.add(result == null ? exception : result);
            }
        });
        // poll yields null after 30 s, which also fails the instanceof check.
        Object result = answer.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(result), result instanceof NetworksCountBean);
        return (NetworksCountBean) result;
    }

    /** Runs the main looper (the position retrieval lives there) until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A 20 s deadline on wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void anOpenNetworkWithInternetFoundByACycleIsUploadedAndRaisesTheServerCount() throws Exception {
        // a unique BSSID, so uploads of other tests do not count here, at a place far from the
        // areas the map's tests look at
        final String bssid = String.format("02:%02x:%02x:00:00:01", (System.nanoTime() >> 8) & 0xff, System.nanoTime() & 0xff);
        // Only this open network with Internet is around, so the cycle joins it.
        ShadowWifiManager.setNetworks("StationOpen | " + bssid + " | [ESS] | -40 | | yes");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(64.1466);
        fix.setLongitude(-21.9426);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        // Current time and 10 m accuracy; this is the position expected on the uploaded network.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Read before the cycle, since other tests may already have raised the shared total.
        long before = count().getTotal_open_networks();

        CycleRecorder recorder = new CycleRecorder();
        // The same flags the Wi-Fi list uses; completion is awaited on the recorder.
        app.getWifiEngine().makeWifiTestCycle(app.getLocalData(), true, false, false, false, true, false, new CommonCycleCallback(recorder, null));
        assertEquals(CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY, recorder.await().result);
        // WifiPass takes the network's position on the main thread and keeps it for the upload
        idleUntil(() -> app.getLocalData().getNetworksPositions().getNetworkPositions(bssid) != null);
        // Kept with its upload flag set until the upload runs.
        assertTrue(app.getLocalData().getNetworksPositions().getNetworkPositions(bssid).isNeedUpload());

        app.uploadNetworksInThread();
        // The upload runs on a worker thread; the flag cleared marks the server's acceptance.
        idleUntil(() -> !app.getLocalData().getNetworksPositions().getNetworkPositions(bssid).isNeedUpload());

        NetworksCountBean after = count();
        // Exactly one more, which the unique BSSID ties to this network.
        assertEquals(before + 1, after.getTotal_open_networks().longValue());
        assertTrue(after.getNetworks_scanned_per_five_minutes() >= 1);
        MapServer.OpenNetwork held = null;
        // The last entry with this MAC is kept if the server holds several.
        for (MapServer.OpenNetwork network : CurrentServer.openNetworks()) {
            if (bssid.equals(network.mac)) {
                held = network;
            }
        }
        assertNotNull(held);
        assertEquals("StationOpen", held.ssid);
        // 1e-6 degrees of tolerance for the stored coordinates.
        assertEquals(64.1466, held.lat, 1e-6);
        assertEquals(-21.9426, held.lon, 1e-6);
    }

    @Test
    public void bootAndAppOpeningPingsTheServerAndCountsTheOpenNetworkJoined() throws Exception {
        ShadowWifiManager.joinNow("CafeOpen");
        final int pings = CurrentServer.pingCount();
        // The counter is raised to 1 here, so the wait below proves onBootAndAppOpening resets it
        // to 0.
        app.getLocalData().getBlacklist().incrementNotDirectInternetCounter("02:00:00:00:00:02");

        app.onBootAndAppOpening();

        // the joined network is not in the last scan: a new scan finds it open, and the count of
        // time connected starts
        idleUntil(() -> CurrentServer.pingCount() > pings && app.getLocalData().getLiveTotalConnected(true) > 0
            && app.getLocalData().getBlacklist().getNotDirectInternetCounter("02:00:00:00:00:02") == 0);
        // Exactly one scan: the new scan that found the joined network.
        assertEquals(1, ShadowWifiManager.scanCount());
    }
}
