package net.miridor.miridorCheckin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.ShadowWifiManager;
import host.ZgServer;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZgApplication;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.util.xaui.WifiInternationalCode;
import net.miridor.miridorCheckin.wifi.WifiState;
import net.miridor.miridorCheckin.util.xaui.WifiMainController;

/**
 * The network list of the older version: its page gets the networks of the Wi-Fi radio's
 * stand-in, and sharing the key of a secured network stores it and sends it to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZgApplication.class, shadows = Screens.RecordingWebView.class)
public class NetworkActivityTest {

	/** A secured network whose key the server does not have yet. */
	private static final String OFFICE = "02:00:00:00:00:06";

	/**
	 * Runs the Screens helpers first, then rewrites the radio's network list before any screen is
	 * built.
	 */
	@Before
	public void setUp() {
		Screens.freshOlderVersion();
		Screens.termsAccepted();
		// Line format: ssid | bssid | capabilities | level | key | internet; a missing key is
		// written as an empty field and internet as yes or no.
		List<String> lines = new ArrayList<String>();
		// The current networks are written back so that passing the whole list below keeps them
		// alongside Office.
		for (ShadowWifiManager.Around a : ShadowWifiManager.getNetworks()) {
			lines.add(a.ssid + " | " + a.bssid + " | " + a.capabilities + " | " + a.level + " | " + (a.key == null ? "" : a.key) + " | " + (a.internet ? "yes" : "no"));
		}
		// The WPA2-PSK capabilities make Office a secured network, with key office-key, level -40
		// and internet access.
		lines.add("Office | " + OFFICE + " | [WPA2-PSK-CCMP][ESS] | -40 | office-key | yes");
		ShadowWifiManager.setNetworks(lines.toArray(new String[0]));
	}

	@Test
	public void mainOpensTheNetworkListWhosePageGetsTheRadiosNetworks() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		Screens.pageLoaded(main.get(), R.string.mainIndex);
		Screens.bridge(main.get()).doActionOnAndroid("goToNetwork", "", true);
		Intent next = Screens.nextStarted(main.get(), 5000);
		assertEquals(NetworkActivity.class.getName(), next.getComponent().getClassName());

		NetworkActivity network = Screens.follow(main, NetworkActivity.class, next).get();
		String shown = networksShown(network);
		for (ShadowWifiManager.Around a : ShadowWifiManager.getNetworks()) {
			// Each network must appear as a 'ssid','bssid', prefix inside the text of the
			// showNetworks call.
			assertTrue(a.ssid + " shown in " + shown, shown.contains("'" + a.ssid + "','" + a.bssid + "',"));
		}
		// An open network counts as free; a secured one without a known key does not
		assertTrue(shown, shown.contains("'CafeOpen','02:00:00:00:00:01',true"));
		assertTrue(shown, shown.contains("'Office','" + OFFICE + "',false"));
	}

	@Test
	public void sharingTheKeyOfASecuredNetworkStoresItAndSendsItToTheServer() throws Exception {
		final NetworkActivity network = Robolectric.buildActivity(NetworkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NetworkActivity.class)).setup().get();
		networksShown(network);
		// The user taps once the Wi-Fi engine knows the radio's state
		Screens.runUntil("the Wi-Fi engine's first state", 10000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ZonaGratis.getWifiEngine().getStateMachine().getCurrentState() != WifiState.WIFI_UNKNOWN;
			}
		});
		// The share action names the network by its BSSID in a JSON payload.
		Screens.bridge(network).doActionOnAndroid("share", "{\"bssid\":\"" + OFFICE + "\"}", true);
		Screens.runUntil("the share dialog", 5000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.password_dialog_input) != null;
			}
		});
		Dialog share = ShadowDialog.getLatestDialog();
		((EditText) share.findViewById(R.id.password_dialog_input)).setText("office-key");
		share.findViewById(R.id.connect).performClick();

		// Both sides must hold the key before the asserts run: the server's token for Office and
		// the password stored locally.
		Screens.runUntil("the key stored and sent", 30000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				try {
					// getAsBoolean cannot throw checked exceptions, so a storage failure becomes
					// an AssertionError.
					return ZgServer.tokenOf(OFFICE) != null && ZonaGratis.getMainStorage().getWifi().getPassword(OFFICE) != null;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		// The token sent and the password stored are each passed through cleanWifiCode with the
		// app's Wi-Fi code, and both must give back the plain key typed in the dialog.
		assertEquals("office-key", WifiMainController.cleanWifiCode(WifiInternationalCode.getWifiCode(), ZgServer.tokenOf(OFFICE).token));
		assertEquals("office-key", WifiMainController.cleanWifiCode(WifiInternationalCode.getWifiCode(), ZonaGratis.getMainStorage().getWifi().getPassword(OFFICE)));
		assertEquals(OFFICE, ShadowWifiManager.joinedBssid());
	}

	/** Once the page has loaded, the list the screen gives it (the last showNetworks call). */
	private static String networksShown(final NetworkActivity network) {
		// The page must load and finish loading before the showNetworks calls are read.
		Screens.pageLoaded(network, R.string.networkIndex);
		Screens.pageFinished(network);
		Screens.runUntil("fromAndroid.showNetworks with the networks", 20000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				List<String> calls = Screens.calls(network, "fromAndroid.showNetworks(");
				// Only a call whose text includes OFFICE counts, so an earlier call made without
				// the added network is passed over.
				return !calls.isEmpty() && calls.get(calls.size() - 1).contains(OFFICE);
			}
		});
		List<String> calls = Screens.calls(network, "fromAndroid.showNetworks(");
		// Returns the last call, the same one the wait above accepted.
		return calls.get(calls.size() - 1);
	}
}
