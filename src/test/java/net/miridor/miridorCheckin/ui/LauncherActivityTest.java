package net.miridor.miridorCheckin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.drabeza.admovilesdk.api.VisibilityControl;

import host.AdServer;
import host.StubServer;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.handling.WifiPassLocalData;
import net.miridor.miridorCheckin.ui.dashboard.DashboardFragment;
import net.miridor.miridorCheckin.ui.wifiscan.WifiListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: LauncherActivity -> HolderActivity with its dashboard and tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Activities left resumed by a test: stopped after it, as leaving the app would. */
    private final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();

    @Before
    public void startServers() {
        StubServer.start();
        // the ad SDK's state of a new process: no activity seen yet
        VisibilityControl.activityPaused(null);
        VisibilityControl.setCurrentActivity(null);
    }

    /**
     * Map fragments count themselves visible until stopped (WifiPass.isUIVisible, read by
     * the notification), so each screen shown is stopped after the test.
     */
    @After
    public void leaveTheApp() {
        for (final ActivityController<?> controller : shown) {
            controller.pause().stop();
        }
    }

    private HolderActivity show(final Intent intent) {
        final ActivityController<HolderActivity> controller = Robolectric.buildActivity(HolderActivity.class, intent).setup();
        shown.add(controller);
        return controller.get();
    }

    @Test
    public void launcherOpensHolderWithDashboardFromLocalDataAndServer() throws Exception {
        // Other devices uploaded open networks: the worldwide figure comes from them.
        for (int i = 0; i < 3; i++) {
            uploadOpenNetwork();
        }
        final long[] count = serverCount();

        // Kept in local data: a second connected to an open network, 7 networks explored, and a
        // networks-scanned counter saved at its total (so a new total is asked of the server).
        final WifiPassLocalData data = WifiPass.getInstance().getLocalData();
        data.setLastConnected(true);
        Thread.sleep(1100);
        data.resetLastConnected(true);
        final long secondsConnected = data.getLiveTotalConnected(false) / 1000;
        data.setNetworksConnected(7L);
        data.setActualNetworksScanned(4242L);
        data.setTotalNetworksScanned(4242L);

        // finishing in onCreate, it goes no further (as on Android)
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertTrue(launcher.isFinishing());
        final Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HolderActivity.class.getName(), next.getComponent().getClassName());

        final HolderActivity holder = show(next);
        final Fragment dashboard = holder.getSupportFragmentManager().findFragmentByTag("dashboard");
        assertTrue(dashboard instanceof DashboardFragment);
        assertTrue(dashboard.isVisible());

        final ListView list = (ListView) dashboard.getView().findViewById(R.id.dashboard_list);
        final String expectedScanned = String.valueOf(count[0] - count[1]);
        waitForText(list, 2, R.id.dashboard_simple_number, expectedScanned);

        assertEquals("00'", text(list, 0, R.id.dashboard_time_connected_first_text));
        assertEquals(String.format("%02d''", secondsConnected), text(list, 0, R.id.dashboard_time_connected_second_text));
        assertEquals("7", text(list, 1, R.id.dashboard_simple_number));
        assertEquals(expectedScanned, text(list, 2, R.id.dashboard_simple_number));

        // The ad SDK told its server of the installation and of the opening.
        final AdServer.Device device = waitForAdDevice();
        assertEquals(holder.getString(R.string.HERMES_APPLICATION_ID), device.applicationId);
        assertTrue(device.installed);
    }

    @Test
    public void wifiListTabShowsWifiListFragment() {
        final HolderActivity holder = show(null);

        holder.getSupportActionBar().selectTab(holder.getSupportActionBar().getTabAt(HolderActivity.TAB_WIFI_LIST_INDEX));
        shadowOf(Looper.getMainLooper()).idle();

        final Fragment wifi = holder.getSupportFragmentManager().findFragmentByTag("wifi");
        assertTrue(wifi instanceof WifiListFragment);
        assertTrue(wifi.isVisible());
        assertNotNull(wifi.getView().findViewById(R.id.wifi_list));
        assertTrue(holder.getSupportFragmentManager().findFragmentByTag("dashboard").isDetached());

        // back to the dashboard, which HolderActivity opens on next time
        holder.getSupportActionBar().selectTab(holder.getSupportActionBar().getTabAt(HolderActivity.TAB_DASHBOARD_INDEX));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(holder.getSupportFragmentManager().findFragmentByTag("dashboard").isVisible());
    }

    @Test
    @Config(qualifiers = "large")
    public void onTabletWifiListTabReopensHolderWithTheScannerLayout() {
        final HolderActivity dashboard = show(null);
        assertTrue(dashboard.isTablet());
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("dashboard") instanceof DashboardFragment);
        assertNotNull(dashboard.findViewById(R.id.fragmentMiddleContainer));

        dashboard.getSupportActionBar().selectTab(dashboard.getSupportActionBar().getTabAt(HolderActivity.TAB_WIFI_LIST_INDEX));
        assertTrue(dashboard.isFinishing());
        final Intent again = shadowOf(dashboard).getNextStartedActivity();
        final HolderActivity scanner = show(again);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(HolderActivity.TAB_WIFI_LIST_INDEX, scanner.getSupportActionBar().getSelectedTab().getPosition());
        final Fragment wifi = scanner.getSupportFragmentManager().findFragmentByTag("wifi");
        assertTrue(wifi instanceof WifiListFragment);
        assertTrue(wifi.isVisible());
        assertNull(scanner.getSupportFragmentManager().findFragmentByTag("dashboard"));

        // and back: the dashboard layout again
        scanner.getSupportActionBar().selectTab(scanner.getSupportActionBar().getTabAt(HolderActivity.TAB_DASHBOARD_INDEX));
        final HolderActivity back = show(shadowOf(scanner).getNextStartedActivity());
        assertTrue(back.getSupportFragmentManager().findFragmentByTag("dashboard") instanceof DashboardFragment);
    }

    /** Text of a view of the dashboard's row at position, as the list draws it now. */
    static String text(final ListView list, final int position, final int id) {
        final View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lets the main looper run (the dashboard ticks) until the row shows the text (the server's answer comes on a thread). */
    static void waitForText(final ListView list, final int position, final int id, final String expected) throws InterruptedException {
        final long end = System.nanoTime() + 10_000_000_000L;
        while (!expected.equals(text(list, position, id)) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    private static AdServer.Device waitForAdDevice() throws InterruptedException {
        final long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            for (final AdServer.Device device : AdServer.devices().values()) {
                synchronized (device) {
                    if (device.installed && device.opens > 0) {
                        return device;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the ad server stand-in heard no install and open");
    }

    /** Another device's upload of an open network to the app server stand-in. */
    static void uploadOpenNetwork() throws Exception {
        final String mac = UUID.randomUUID().toString().substring(0, 17);
        final HttpURLConnection connection = (HttpURLConnection) new URL(WifiPass.getInstance().getString(R.string.wp_server_upload_open_network)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("mac=" + mac + "&ssid=Open&lat=-23.5&lon=-46.6").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** The server stand-in's figures: total open networks, networks of the last five minutes. */
    static long[] serverCount() throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(WifiPass.getInstance().getString(R.string.wp_server_networks_count)).openConnection();
        final String json = new String(StubServer.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        connection.disconnect();
        final com.google.gson.JsonObject answer = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        return new long[] { answer.get("total_open_networks").getAsLong(), answer.get("networks_scanned_per_five_minutes").getAsLong() };
    }
}
