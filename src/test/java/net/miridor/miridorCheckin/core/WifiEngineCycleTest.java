package net.miridor.miridorCheckin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.drabeza.wifienginev49.CycleResultCallback;
import com.drabeza.wifienginev49.InternetState;
import com.drabeza.wifienginev49.PasswordState;
import com.drabeza.wifienginev49.WifiEngine;

import host.ShadowWifiManager;
import host.StubServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import net.miridor.miridorCheckin.CommonCycleCallback;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.background.NetworkStateReceiver;
import net.miridor.miridorCheckin.data.bean.local.networks.Network;
import net.miridor.miridorCheckin.data.bean.local.networks.PrivacyLevel;
import net.miridor.miridorCheckin.data.handling.WifiPassLocalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The test cycle of the engine as WifiPass builds it, through CommonCycleCallback as the Wi-Fi
 * list and the background service call it, on the Wi-Fi stand-in (stubs/host/host/wifi_networks.txt:
 * PlazaOpen open without Internet at -50, CafeOpen open with Internet at -55 and -75, HomeSecure
 * WPA, OldWep WEP).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiEngineCycleTest {

    private WifiPass app;

    @Before
    public void setUp() {
        StubServer.start();
        app = (WifiPass) RuntimeEnvironment.getApplication();
    }

    /** As the Wi-Fi list starts it: (ld, true, false, x, false, true, false). */
    private CycleRecorder runListCycle(boolean disconnectFirst) throws InterruptedException {
        CycleRecorder recorder = new CycleRecorder();
        app.getWifiEngine().makeWifiTestCycle(app.getLocalData(), true, false, disconnectFirst, false, true, false, new CommonCycleCallback(recorder, null));
        return recorder.await();
    }

    @Test
    public void cycleTestsTheOpenNetworksAroundAndEndsCompleted() throws Exception {
        CycleRecorder recorder = runListCycle(false);

        assertEquals(CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY, recorder.result);
        assertEquals(5, recorder.scan.size());
        assertEquals(5, app.getWifiEngine().getLastScanDone().size());
        // strongest open network first; the secured ones are not tested; it stops at Internet
        assertEquals(Arrays.asList("PlazaOpen", "CafeOpen"), recorder.started);
        assertEquals(PasswordState.VALID_PASSWORD, recorder.tested("PlazaOpen").getPasswordState());
        assertEquals(InternetState.BAD_INTERNET, recorder.tested("PlazaOpen").getInternetState());
        assertEquals(InternetState.VALID_INTERNET, recorder.tested("CafeOpen").getInternetState());
        assertEquals("02:00:00:00:00:01", recorder.tested("CafeOpen").getScanResult().BSSID);
        assertNull(recorder.tested("HomeSecure"));
        assertEquals(2, recorder.networksState.size());
        assertEquals("CafeOpen", ShadowWifiManager.joinedSsid());

        // CommonCycleCallback kept both access points of the open network with Internet as
        // community networks, and counted one network connected
        for (String bssid : Arrays.asList("02:00:00:00:00:01", "02:00:00:00:00:05")) {
            Network network = app.getLocalData().getNetworks().getNetwork(bssid);
            assertNotNull(bssid, network);
            assertEquals(PrivacyLevel.COMMUNITY, network.getPrivacy_level());
        }
        assertNull(app.getLocalData().getNetworks().getNetwork("02:00:00:00:00:02"));
        assertEquals(Long.valueOf(1), app.getLocalData().getNetworksConnected());
        assertEquals(Long.valueOf(1), app.getLocalData().getNetworksConnectedTotal());
        assertTrue(app.isConnectedOnFreeZoneOpen());
    }

    @Test
    public void theCycleStopsAtTheFirstInternetUnlessAskedToTestAll() throws Exception {
        ShadowWifiManager.setNetworks(
            "Station | 02:00:00:00:01:01 | [ESS] | -40 | | yes",
            "Library | 02:00:00:00:01:02 | [ESS] | -60 | | yes");

        CycleRecorder list = runListCycle(false);
        assertEquals(Collections.singletonList("Station"), list.started);
        assertEquals("Station", ShadowWifiManager.joinedSsid());

        // testAllNetworks: both are tested, and the first with Internet is joined again at the end
        CycleRecorder all = new CycleRecorder();
        app.getWifiEngine().makeWifiTestCycle(app.getLocalData(), true, false, true, true, true, false, new CommonCycleCallback(all, null));
        all.await();
        assertEquals(CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY, all.result);
        assertEquals(Arrays.asList("Station", "Library"), all.started);
        assertEquals(InternetState.VALID_INTERNET, all.tested("Library").getInternetState());
        assertEquals("Station", ShadowWifiManager.joinedSsid());
    }

    @Test
    public void temporaryConfigurationsAreRemovedExceptTheOneInUse() throws Exception {
        runListCycle(false);

        // PlazaOpen's temporary configuration went at once; CafeOpen's stays while joined and
        // is listed for deletion after the disconnection
        assertEquals(Collections.singletonList("CafeOpen"), ShadowWifiManager.configuredSsids());
        assertEquals(Collections.singleton("CafeOpen"), app.getLocalData().getSsidsToDelete());

        // the next cycle leaves CafeOpen first, then removes its configuration before joining again
        ShadowWifiManager.setNetworks("PlazaOpen | 02:00:00:00:00:02 | [ESS] | -50 | | no");
        CycleRecorder second = runListCycle(true);
        assertEquals(CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY, second.result);
        assertTrue(ShadowWifiManager.configuredSsids().isEmpty());
        assertTrue(app.getLocalData().getSsidsToDelete().isEmpty());
    }

    @Test
    public void aLateDisconnectionWhenTheTemporaryConfigurationIsListedDoesNotRemoveIt() throws Exception {
        // the DISCONNECTED of a network left before reaches NetworkStateReceiver as each
        // configuration is listed for deletion
        final Intent disconnected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        WifiPassLocalData localData = new WifiPassLocalData(app) {
            @Override
            public synchronized void updateSsidsToDelete(Set<String> ssidsToDelete) {
                super.updateSsidsToDelete(ssidsToDelete);
                new NetworkStateReceiver().onReceive(app, disconnected);
            }
        };
        CycleRecorder recorder = new CycleRecorder();
        app.getWifiEngine().makeWifiTestCycle(localData, true, false, false, false, true, false, new CommonCycleCallback(recorder, null));

        assertEquals(CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY, recorder.await().result);
        assertEquals(InternetState.VALID_INTERNET, recorder.tested("CafeOpen").getInternetState());
        assertEquals("CafeOpen", ShadowWifiManager.joinedSsid());
    }

    @Test
    public void failedNetworkIsBlacklistedAndSkippedNextTime() throws Exception {
        runListCycle(false);
        assertEquals(1, app.getLocalData().getBlacklist().getNotDirectInternetCounter("02:00:00:00:00:02"));
        assertEquals(0, app.getLocalData().getBlacklist().getNotDirectInternetCounter("02:00:00:00:00:01"));

        CycleRecorder second = runListCycle(true);
        assertEquals(CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY, second.result);
        assertEquals(Collections.singletonList("CafeOpen"), second.started);
        assertEquals(1, app.getLocalData().getBlacklist().getNotDirectInternetCounter("02:00:00:00:00:02"));
    }

    @Test
    public void wifiOffEndsWifiOff() throws Exception {
        ShadowWifiManager.setWifiOn(false);

        CycleRecorder recorder = runListCycle(true);

        assertEquals(CycleResultCallback.WIFI_OFF, recorder.result);
        assertTrue(recorder.scan.isEmpty());
        assertTrue(recorder.started.isEmpty());
        assertFalse(ShadowWifiManager.isWifiOn());
    }

    @Test
    public void aScanTheSystemRefusesEndsScanTimeout() throws Exception {
        ShadowWifiManager.setScanThrottled(true);

        CycleRecorder recorder = runListCycle(true);

        assertEquals(CycleResultCallback.SCAN_TIMEOUT, recorder.result);
        assertTrue(recorder.scan.isEmpty());
        assertNull(app.getWifiEngine().getLastScanDone());
    }

    @Test
    public void secondCycleWhileOneRunsAnswersAlreadyRunning() throws Exception {
        CycleRecorder first = new CycleRecorder();
        app.getWifiEngine().makeWifiTestCycle(app.getLocalData(), true, false, false, false, true, false, new CommonCycleCallback(first, null));

        CycleRecorder second = new CycleRecorder();
        app.getWifiEngine().makeWifiTestCycle(app.getLocalData(), false, false, false, false, true, false, new CommonCycleCallback(second, null));

        // answered at once, on the caller's thread
        assertEquals(CycleResultCallback.CYCLE_ALREADY_RUNNING, second.result);
        assertTrue(second.networksState.isEmpty());
        assertEquals(CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY, first.await().result);
    }

    @Test
    public void stopLastScanEndsTheCycleManuallyStopped() throws Exception {
        CycleRecorder recorder = new CycleRecorder();
        app.getWifiEngine().makeWifiTestCycle(app.getLocalData(), true, false, false, false, true, false, new CommonCycleCallback(recorder, null));
        WifiEngine.stopLastScan();

        assertEquals(CycleResultCallback.MANUALLY_STOPPED, recorder.await().result);
        assertTrue(recorder.started.isEmpty());
        assertNull(ShadowWifiManager.joinedSsid());
    }

    @Test
    public void serviceCycleWhileJoinedEndsConnectedBeforeStartWithoutScanning() throws Exception {
        ShadowWifiManager.joinNow("HomeSecure");
        int scansBefore = ShadowWifiManager.scanCount();

        // as OpenWifiScanService starts it: (ld, false, false, false, false, true, false)
        CycleRecorder recorder = new CycleRecorder();
        app.getWifiEngine().makeWifiTestCycle(app.getLocalData(), false, false, false, false, true, false, new CommonCycleCallback(recorder, null));
        recorder.await();

        assertEquals(CycleResultCallback.WIFI_CONNECTION_BEFORE_START, recorder.result);
        assertEquals(scansBefore, ShadowWifiManager.scanCount());
        assertEquals("HomeSecure", ShadowWifiManager.joinedSsid());
    }

    @Test
    public void joinedNetworkWithInternetEndsInternetValidBeforeStart() throws Exception {
        ShadowWifiManager.joinNow("HomeSecure");

        CycleRecorder recorder = new CycleRecorder();
        app.getWifiEngine().makeWifiTestCycle(app.getLocalData(), true, false, false, false, true, true, new CommonCycleCallback(recorder, null));
        recorder.await();

        assertEquals(CycleResultCallback.INTERNET_VALID_BEFORE_START, recorder.result);
        // the list still gets the networks around
        assertEquals(5, recorder.scan.size());
        assertTrue(recorder.started.isEmpty());
    }
}
