/*
 * Calls WifiEngine.connect on the HomeSecure network found by the shadowed Wi-Fi manager's scan,
 * with a recorder behind a CommonCycleCallback at privacy level ONLY_ME. Each test checks the
 * returned NetworkState and then what was joined, configured or saved. The cases are a wrong key,
 * the right key, no key with a saved configuration from an earlier connect, and no key with
 * nothing saved. connect blocks, so the recorder's fields are read without await.
 */
package net.miridor.miridorCheckin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.drabeza.wifienginev49.CycleResultCallback;
import com.drabeza.wifienginev49.InstallationState;
import com.drabeza.wifienginev49.InternetState;
import com.drabeza.wifienginev49.NetworkState;
import com.drabeza.wifienginev49.PasswordState;

import host.ShadowWifiManager;
import host.StubServer;

import java.util.Collections;

import net.miridor.miridorCheckin.CommonCycleCallback;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.local.networks.PrivacyLevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WifiEngine.connect as the connection dialog calls it (blocking, with a CommonCycleCallback and
 * the privacy level chosen), on the Wi-Fi stand-in's HomeSecure (WPA, key secret-key, Internet).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiEngineConnectTest {

    /**
     * The key HomeSecure accepts.
     */
    private static final String KEY = "secret-key";

    private WifiPass app;
    /**
     * Set in setUp from the scan; it stays null if HomeSecure is not among the results.
     */
    private ScanResult homeSecure;

    @Before
    public void setUp() {
        StubServer.start();
        app = (WifiPass) RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The scan fills the shadow's results, which getScanResults reads next.
        wifiManager.startScan();
        // When SSIDs repeat, the last match wins.
        for (ScanResult result : wifiManager.getScanResults()) {
            if ("HomeSecure".equals(result.SSID)) {
                homeSecure = result;
            }
        }
    }

    private NetworkState connect(CycleRecorder recorder, String key) {
        // Blocks until the attempt ends; ONLY_ME is the privacy level CommonCycleCallback stores
        // when the network is saved.
        return app.getWifiEngine().connect(new CommonCycleCallback(recorder, PrivacyLevel.ONLY_ME), key, app.getLocalData(), homeSecure);
    }

    @Test
    public void wrongKeyGivesWrongPasswordAndLeavesNothingBehind() {
        CycleRecorder recorder = new CycleRecorder();

        NetworkState state = connect(recorder, "not-the-key");

        assertEquals(PasswordState.WRONG_PASSWORD, state.getPasswordState());
        // The password failed, so Internet was never tested.
        assertEquals(InternetState.NOT_TESTED, state.getInternetState());
        assertNull(ShadowWifiManager.joinedSsid());
        // The attempt leaves no configuration behind and no joined network.
        assertTrue(ShadowWifiManager.configuredSsids().isEmpty());
        assertNull(app.getLocalData().getWifiPassword(homeSecure.BSSID));
        // A connect counts as one single test, reported for HomeSecure alone.
        assertEquals(Collections.singletonList("HomeSecure"), recorder.started);
        // A wrong key still ends the cycle as completed; the failure is reported only in the
        // state.
        assertEquals(CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY, recorder.result);
    }

    @Test
    public void rightKeyGivesValidPasswordAndInternetAndTheKeyIsKept() {
        CycleRecorder recorder = new CycleRecorder();

        NetworkState state = connect(recorder, KEY);

        assertEquals(PasswordState.VALID_PASSWORD, state.getPasswordState());
        assertEquals(InternetState.VALID_INTERNET, state.getInternetState());
        // NEW_CONFIGURATION: the key given created the configuration.
        assertEquals(InstallationState.NEW_CONFIGURATION, state.getInstallationState());
        assertEquals(KEY, state.getPassword());
        assertEquals("HomeSecure", ShadowWifiManager.joinedSsid());
        // CommonCycleCallback saved the network with its key and the privacy level chosen
        assertEquals(KEY, app.getLocalData().getWifiPassword(homeSecure.BSSID));
        assertEquals(PrivacyLevel.ONLY_ME, app.getLocalData().getNetworks().getNetwork(homeSecure.BSSID).getPrivacy_level());
        // One finished test for the one network tried.
        assertEquals(1, recorder.tested.size());
    }

    @Test
    public void withoutKeyTheSavedConfigurationIsUsed() {
        // The first connect saves the configuration with the key; the disconnect leaves it saved
        // but not joined.
        connect(new CycleRecorder(), KEY);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).disconnect();

        // A null key sends connect to the saved configuration.
        NetworkState state = connect(new CycleRecorder(), null);

        assertEquals(InstallationState.SAVED_CONFIGURATION, state.getInstallationState());
        assertEquals(PasswordState.VALID_PASSWORD, state.getPasswordState());
        assertEquals("HomeSecure", ShadowWifiManager.joinedSsid());
    }

    @Test
    public void withoutKeyAndNothingSavedNothingIsInstalled() {
        NetworkState state = connect(new CycleRecorder(), null);

        assertEquals(InstallationState.NOT_INSTALLED, state.getInstallationState());
        // No password state, since nothing was tried.
        assertNull(state.getPasswordState());
        assertNull(ShadowWifiManager.joinedSsid());
    }
}
