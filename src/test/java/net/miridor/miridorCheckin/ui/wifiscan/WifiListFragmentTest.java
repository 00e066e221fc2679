/*
 * Runs HolderActivity's Wi-Fi list tab under Robolectric with StubServer, ShadowWifiManager and a
 * fixed network location. It checks the listed rows, the results of the connect dialog, the
 * Wi-Fi-off message, rescans and two menu actions. The WifiEngine runs its scan cycle off the main
 * thread, so tests move forward by polling: awaitCycleEnd waits for the engine's running flag to
 * clear, and runUntil idles the main looper until a condition holds. Both fail after 60 seconds.
 * Static state that outlives a test, namely the stored tab, the engine's last scan and the
 * connection-dialog flag, is reset in setUp and tearDown.
 */
package net.miridor.miridorCheckin.ui.wifiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.drabeza.wifienginev49.WifiEngine;

import host.ShadowWifiManager;
import host.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.ui.WifiListItem;
import net.miridor.miridorCheckin.ui.HolderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Wi-Fi list tab of HolderActivity on the device stand-in's networks (stubs/host/host/wifi_networks.txt),
 * and the connect dialog opened from its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiListFragmentTest {

    /**
     * BSSID of the secured network that the connect tests use; it is the second expected row.
     */
    private static final String HOME_SECURE = "02:00:00:00:00:03";

    private WifiPass app;
    private HolderActivity activity;
    private ActivityController<HolderActivity> controller;

    @Before
    public void setUp() {
        // Started at the top of each test's setup, before the app or activity is touched.
        StubServer.start();
        app = (WifiPass) RuntimeEnvironment.getApplication();
        // HolderActivity keeps the tab last shown in a static field
        ReflectionHelpers.setStaticField(HolderActivity.class, "currentSelectedTab", HolderActivity.TAB_DASHBOARD_INDEX);
        // the host's position, for the networks saved
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated; the fix has 20 m accuracy and the
        // current time.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(-23.5505);
        location.setLongitude(-46.6333);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** The app leaves the screen; a cycle still running ends before the next test. */
    @After
    public void tearDown() throws InterruptedException {
        // Null when a test fails before it builds the activity.
        if (controller != null) {
            controller.pause().stop();
        }
        // Stops any scan still running and then waits for it to end, so the next test does not
        // start with a cycle already running.
        WifiEngine.stopLastScan();
        awaitCycleEnd(app);
        // The static flag outlives the test instance, so it is cleared here and every test starts
        // with it false.
        ReflectionHelpers.<AtomicBoolean>getStaticField(WifiListFragment.class, "CONNECTION_DIALOG_SHOWN").set(false);
    }

    /**
     * Waits for the end of the engine's running cycle with the main looper paused (while a cycle runs,
     * the receivers on the main thread would race with it); its callbacks may still be running then.
     */
    public static void awaitCycleEnd(WifiPass app) throws InterruptedException {
        // Reads the engine's private flag once; the loop then polls the same AtomicBoolean and
        // sees its updates.
        AtomicBoolean running = ReflectionHelpers.getField(app.getWifiEngine(), "running");
        // 60000 ms × 1,000,000 ns/ms gives a 60-second deadline on nanoTime, which measures
        // elapsed time unaffected by wall-clock changes.
        long end = System.nanoTime() + 60000L * 1000000L;
        while (running.get()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for the end of the cycle");
            }
            // Polls every 20 ms without idling the main looper, so work the cycle posts to the
            // main thread waits until the cycle ends.
            Thread.sleep(20);
        }
        // Once the cycle is over, runs all the main-thread work it queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike awaitCycleEnd, it idles the main looper on every pass, because the conditions depend
     * on UI work posted there. It has the same 60-second limit.
     */
    static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 60000L * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs any work posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user opens the app on the Wi-Fi list tab; the list's first cycle runs to its end (the rate prompt). */
    private void openWifiListAndRunTheFirstCycle() throws InterruptedException {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(HolderActivity.class).setup();
        activity = controller.get();
        // setUp stored the dashboard as the current tab, so this selection is what adds the "wifi"
        // fragment checked below.
        activity.getSupportActionBar().setSelectedNavigationItem(HolderActivity.TAB_WIFI_LIST_INDEX);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("wifi"));
        awaitCycleEnd(app);
        // The first cycle ends with the rate prompt. Dismissing it with the negative button lets
        // later dialogs be found as the latest.
        runUntil("the rate prompt", () -> dialogTitled(R.string.rate_title));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean dialogTitled(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Requires the dialog to be showing, so a dismissed dialog with the same title does not
        // count; the title is compared as a String.
        return dialog != null && dialog.isShowing() && app.getString(title).equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    private ListView listView() {
        return (ListView) activity.findViewById(R.id.wifi_list);
    }

    /** Each row as shown: name, description, badge drawable. */
    private List<String[]> rows() {
        // Rows are built from adapter views rather than from laid-out children, so every item is
        // read whether or not it is on screen.
        List<String[]> rows = new ArrayList<String[]>();
        ListView list = listView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            WifiListItem item = (WifiListItem) list.getAdapter().getItem(i);
            // The badge is named by the resource entry of the drawable's source id, e.g.
            // "signal_free".
            ImageView modifier = (ImageView) row.findViewById(R.id.modifier);
            rows.add(new String[] {
                ((TextView) row.findViewById(R.id.network_name)).getText().toString(),
                item.getCharacteristics().getMac(),
                ((TextView) row.findViewById(R.id.network_description)).getText().toString(),
                app.getResources().getResourceEntryName(shadowOf(modifier.getDrawable()).getCreatedFromResId())
            });
        }
        return rows;
    }

    private String description(int state, int cloud) {
        // Joins the state and cloud strings with ", ", the format the expected rows use for a
        // row's description.
        return app.getString(state) + ", " + app.getString(cloud);
    }

    @Test
    public void listShowsTheNetworksAroundInSignalOrderWithTheirBadges() throws Exception {
        openWifiListAndRunTheFirstCycle();

        List<String[]> rows = rows();
        // Five networks are listed; the two CafeOpen rows share a name but differ in BSSID.
        assertEquals(5, rows.size());
        // strongest first (-45, -50 and -55 dBm share Android's top level, then by name), then -70, -75
        String[][] expected = {
            { "CafeOpen", "02:00:00:00:00:01", description(R.string.wifi_connected, R.string.wifi_free_zone), "signal_free" },
            { "HomeSecure", HOME_SECURE, description(R.string.wifi_secured, R.string.wifi_unshared), "signal_locked" },
            { "PlazaOpen", "02:00:00:00:00:02", description(R.string.wifi_open, R.string.wifi_tested_bad), "signal_no" },
            { "OldWep", "02:00:00:00:00:04", description(R.string.wifi_secured, R.string.wifi_unshared), "signal_locked" },
            { "CafeOpen", "02:00:00:00:00:05", description(R.string.wifi_connected, R.string.wifi_free_zone), "signal_free" },
        };
        for (int i = 0; i < expected.length; i++) {
            // Each row is joined with " | " so that a failure message shows the whole row.
            assertEquals("row " + i, String.join(" | ", expected[i]), String.join(" | ", rows.get(i)));
        }
        // Down the list, signal levels must never rise; starting from Float.MAX_VALUE lets the
        // first row pass.
        float previous = Float.MAX_VALUE;
        for (int i = 0; i < listView().getAdapter().getCount(); i++) {
            float level = ((WifiListItem) listView().getAdapter().getItem(i)).getCharacteristics().getSignalLevel();
            assertTrue(level <= previous);
            previous = level;
        }
        // the header tells the device is on a free zone
        View header = activity.findViewById(R.id.message_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The header's text view is found by its tag "text".
        assertEquals(app.getString(R.string.header_connected_free_zone), ((TextView) header.findViewWithTag("text")).getText().toString());
    }

    /** Taps the row of the BSSID and connects from the dialog with the key (null: an open network's dialog). */
    private void connectWithKey(String bssid, String key) throws InterruptedException {
        ListView list = listView();
        int position = -1;
        // Checks every row; if the BSSID appears more than once, the last matching row is the one
        // tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (bssid.equals(((WifiListItem) list.getAdapter().getItem(i)).getCharacteristics().getMac())) {
                position = i;
            }
        }
        // The position is also passed as the row id.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_connection_title), String.valueOf(shadowOf(dialog).getTitle()));
        if (key == null) {
            // An open network's dialog has no password field.
            assertEquals(null, dialog.findViewById(R.id.dialog_input_password));
        } else {
            ((EditText) dialog.findViewById(R.id.dialog_input_password)).setText(key);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wrongKeyThenRightKeyShowTheTwoResultsAndKeepTheKey() throws Exception {
        // the market can show the companion app's page
        ResolveInfo market = new ResolveInfo();
        // Registers a handler for the market intent so that starting it resolves.
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "MarketActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drabeza.wp")), market);
        openWifiListAndRunTheFirstCycle();

        connectWithKey(HOME_SECURE, "not-the-key");
        runUntil("the wrong key result", () -> dialogTitled(R.string.dialog_wrong_password_title));
        assertEquals(app.getString(R.string.dialog_wrong_password_message), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong key is not saved for the BSSID.
        assertEquals(null, app.getLocalData().getWifiPassword(HOME_SECURE));

        connectWithKey(HOME_SECURE, "secret-key");
        runUntil("the right key result", () -> dialogTitled(R.string.save_pass_title));
        // Both the network joined through the shadow and the key saved locally are checked.
        assertEquals("HomeSecure", ShadowWifiManager.joinedSsid());
        assertEquals("secret-key", app.getLocalData().getWifiPassword(HOME_SECURE));

        // the offer hands the key to the companion app, here its market page
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the market URI registered above.
        assertEquals("market://details?id=com.drabeza.wp", started.getDataString());
    }

    @Test
    public void openNetworkAsksToConfirmAndTellsWhenItHasNoInternet() throws Exception {
        openWifiListAndRunTheFirstCycle();

        connectWithKey("02:00:00:00:00:02", null);
        // The open network is joined, but the result dialog reports no internet and names the
        // network in its message.
        runUntil("the result", () -> dialogTitled(R.string.dialog_right_password_invalid_internet_title));
        assertEquals(app.getString(R.string.dialog_right_password_invalid_internet_message, "PlazaOpen"),
            String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("PlazaOpen", ShadowWifiManager.joinedSsid());
    }

    @Test
    public void rightKeyWithNeitherCompanionAppNorMarketOffersNothingAndDoesNotCrash() throws Exception {
        // as a device does, starting an activity nothing handles fails
        shadowOf(app).checkActivities(true);
        openWifiListAndRunTheFirstCycle();

        connectWithKey(HOME_SECURE, "secret-key");
        // Waits for the saved key, then for the progress dialog to close, so the asserts see the
        // final state of the connection.
        runUntil("the key kept", () -> "secret-key".equals(app.getLocalData().getWifiPassword(HOME_SECURE)));
        runUntil("the connection's end", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        // With nothing to handle the companion app or the market, no save-key offer is shown.
        assertFalse(dialogTitled(R.string.save_pass_title));
        assertEquals("HomeSecure", ShadowWifiManager.joinedSsid());
    }

    private String bodyText() {
        TextView body = (TextView) activity.findViewById(R.id.text_when_empty_text);
        // Returns null when the empty-state view is not in the layout.
        return body == null ? null : body.getText().toString();
    }

    private String headerText() {
        View header = activity.findViewById(R.id.message_header);
        // Returns null unless the header exists and is visible.
        return header != null && header.getVisibility() == View.VISIBLE ? ((TextView) header.findViewWithTag("text")).getText().toString() : null;
    }

    @Test
    public void wifiOffShowsItsMessageAndATapTurnsWifiOnAndScans() throws Exception {
        // Wi-Fi is turned off before the activity is built, so the first cycle finds it off.
        ShadowWifiManager.setWifiOn(false);
        controller = Robolectric.buildActivity(HolderActivity.class).setup();
        activity = controller.get();
        activity.getSupportActionBar().setSelectedNavigationItem(HolderActivity.TAB_WIFI_LIST_INDEX);
        runUntil("the Wi-Fi off message", () -> app.getString(R.string.wifi_is_not_enabled).equals(bodyText()));
        // While the message is shown, the list is GONE.
        assertEquals(View.GONE, listView().getVisibility());

        View body = activity.findViewById(R.id.text_when_empty_layout);
        // A single ACTION_DOWN on the empty-state layout is the tap that turns Wi-Fi on.
        body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Waits until the list shows the same five networks as the list test.
        runUntil("the list after Wi-Fi is on", () -> listView().getAdapter() != null && listView().getAdapter().getCount() == 5);
        assertTrue(ShadowWifiManager.isWifiOn());
        assertEquals(View.VISIBLE, listView().getVisibility());
    }

    @Test
    public void withoutAFreeZoneTheListRescansAndTheHeaderLeadsToTheMap() throws Exception {
        // Replaces the shadow's networks with one line in the " | "-separated format.
        ShadowWifiManager.setNetworks("PlazaOpen | 02:00:00:00:00:02 | [ESS] | -50 | | no");
        controller = Robolectric.buildActivity(HolderActivity.class).setup();
        activity = controller.get();
        activity.getSupportActionBar().setSelectedNavigationItem(HolderActivity.TAB_WIFI_LIST_INDEX);
        runUntil("the end of the first cycle", () -> app.getString(R.string.header_no_free_zone_found).equals(headerText()));
        assertEquals(null, ShadowWifiManager.joinedSsid());
        // The scan count is taken before time is advanced, so a later scan shows a rescan
        // happened.
        int scans = ShadowWifiManager.scanCount();

        // not joined: the list scans again a while later
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        runUntil("the rescan", () -> ShadowWifiManager.scanCount() > scans);
        runUntil("the end of the second cycle", () -> app.getString(R.string.header_no_free_zone_found).equals(headerText()));

        // the header's link opens the map tab
        ((TextView) activity.findViewById(R.id.message_header).findViewWithTag("text")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HolderActivity.TAB_MAP_INDEX, activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void refreshClearsTheBlacklistAndRescansAndHiddenNetworkHelpOpensTheSettings() throws Exception {
        openWifiListAndRunTheFirstCycle();
        WifiListFragment fragment = (WifiListFragment) activity.getSupportFragmentManager().findFragmentByTag("wifi");
        // After the first cycle, the blacklist holds a non-zero count for PlazaOpen.
        assertTrue(app.getLocalData().getBlacklist().getNotDirectInternetCounter("02:00:00:00:00:02") > 0);
        int scans = ShadowWifiManager.scanCount();

        // Calls the fragment's menu handler directly with a built ActionMenuItem; true means the
        // item was handled.
        assertTrue(fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.refresh, 0, 0, "refresh")));
        // The counter is back to zero right after the refresh, before the new cycle ends.
        assertEquals(0, app.getLocalData().getBlacklist().getNotDirectInternetCounter("02:00:00:00:00:02"));
        awaitCycleEnd(app);
        runUntil("the header", () -> app.getString(R.string.header_connected_free_zone).equals(headerText()));
        assertTrue(ShadowWifiManager.scanCount() > scans);
        // After the rescan, the device has joined CafeOpen.
        assertEquals("CafeOpen", ShadowWifiManager.joinedSsid());

        // The hidden-network item opens a help dialog; its positive button must start the system
        // Wi-Fi settings.
        assertTrue(fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.menu_hidden, 0, 0, "hidden")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTitled(R.string.hidden_ssid_dialog_title));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
