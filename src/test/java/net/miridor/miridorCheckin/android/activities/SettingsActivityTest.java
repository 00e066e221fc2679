/*
 * Checks the older settings screen's PRO gating, purchase and restore against the billing store
 * installed for each test. setUp builds a fresh older version, installs the store, sets up the
 * screen, waits for its list and dismisses the PRO offer shown at the start. Each test therefore
 * begins with PRO off and no dialog showing. Tests touch rows made fresh from the list's adapter,
 * then run the main looper and any BillingService starts in runUntil until settings, storage or
 * dialogs change. tearDown destroys the screen and terminates the ZonaGratis if it is ready.
 */
package net.miridor.miridorCheckin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZgApplication;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.services.BillingService;
import net.miridor.miridorCheckin.android.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import host.MarketBillingStore;
import host.ShadowWifiManager;
import host.ZgServer;

/**
 * The older version's settings screen and its PRO purchase, on the Market billing stand-in
 * (host.MarketBillingStore): the store's broadcasts go through CustomReceiver to BillingService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZgApplication.class)
public class SettingsActivityTest {

    /**
     * The product id that filters the history table and is compared with the purchased item's _id.
     */
    private static final String PRO_SKU = "net.miridor.alouwcheckin.in_app_item_pro_version";

    private Application app;
    private MarketBillingStore store;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    /**
     * Id passed to each BillingService startCommand: incremented before use, so the first start
     * gets 1, the next 2. JUnit makes a new test instance per test, so it starts at 0 each time.
     */
    private int startId;

    @Before
    public void setUp() {
        // Must run before the screen is built: it creates the ZonaGratis that settings() and the
        // storage helpers read.
        freshOlderVersion();
        app = RuntimeEnvironment.getApplication();
        // Kept so tests can read back, in order, the requests the app made to the store.
        store = MarketBillingStore.install(app);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // runUntil returns false on timeout instead of throwing, hence assertTrue with a message.
        assertTrue("settings list shown", runUntil(() -> settingsAdapter() != null));
        // Without PRO the screen offers it once, at the start.
        assertTrue("PRO offered", runUntil(() -> latestDialogTitle() == R.string.in_app_buy_pro_version_during_start_title));
        // Dismissed so that latestDialogTitle and assertDialogTitle later see only dialogs the
        // test's own touches open; a dismissed dialog is no longer showing, and latestDialogTitle
        // then returns 0.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @After
    public void tearDown() {
        // An internal move: the pause does not leave the app (no service start, no exit).
        activity.flagIt();
        controller.pause().stop().destroy();
        // The engines of this test's older version stop: the next test makes a new one.
        if (ZonaGratis.getInstance().isReady()) {
            ZonaGratis.getInstance().terminate();
        }
        // A condition that never holds makes this a plain 300 ms real-time run of the looper and
        // the billing services; the false result is ignored.
        runUntil(() -> false, 300);
    }

    @Test
    public void withoutProAToggleShowsTheBuyDialogAndChangesNothing() {
        // Preconditions: with PRO off and the service on, a toggle that got through would show as
        // OFF.
        assertEquals(Settings.VALUE.OFF, settings().getOptionValue(Settings.TYPE.BUY_PRO));
        assertEquals(Settings.VALUE.ON, settings().getOptionValue(Settings.TYPE.SERVICE));

        View service = row(R.string.settingsServiceTitle);
        // Read before the touch and compared after it: an unchanged checkbox means the touch was
        // refused.
        boolean checked = service.findViewById(R.id.settings_menu_item_checkbox).isSelected();
        touch(service);

        assertDialogTitle(R.string.in_app_buy_pro_version_during_select_option_title);
        assertEquals(checked, service.findViewById(R.id.settings_menu_item_checkbox).isSelected());
        assertEquals(Settings.VALUE.ON, settings().getOptionValue(Settings.TYPE.SERVICE));

        // The notification row (a list of options) is held by the same check.
        touch(row(R.string.settingsNotificationTitle));
        assertDialogTitle(R.string.in_app_buy_pro_version_during_select_option_title);
        assertEquals(Settings.VALUE.ON, settings().getOptionValue(Settings.TYPE.SERVICE_NOTIFICATION_NEW_CONNECTION));
    }

    @Test
    public void theStoreAnsweringUnpaidLeavesProOff() {
        touch(row(R.string.settingsBuyProTitle));

        // The order comes back CANCELED: recorded in the purchase history, owned quantity 0.
        assertTrue("order recorded", runUntil(() -> historyStates().size() == 1));
        assertEquals(1, (int) historyStates().get(0));
        // Once the order is recorded, one more second of running gives late billing work time to
        // land before checking that nothing was bought.
        runUntil(() -> false, 1000);
        assertTrue(purchasedItems().isEmpty());
        assertEquals(Settings.VALUE.OFF, settings().getOptionValue(Settings.TYPE.BUY_PRO));
        // The opposite of the paid case, where findRow returns null once PRO is on.
        assertNotNull("buy row kept", findRow(R.string.settingsBuyProTitle));

        touch(row(R.string.settingsServiceTitle));
        // PRO still off, so the toggle is still refused and SERVICE stays ON.
        assertEquals(Settings.VALUE.ON, settings().getOptionValue(Settings.TYPE.SERVICE));
    }

    @Test
    public void aPaidPurchaseIsRecordedAndUnlocksTheToggles() {
        // Set before the row is touched, since the touch is what sends the order.
        MarketBillingStore.setPaid(true);
        touch(row(R.string.settingsBuyProTitle));

        assertTrue("PRO on", runUntil(() -> settings().getOptionValue(Settings.TYPE.BUY_PRO) == Settings.VALUE.ON));
        assertEquals(1, purchasedItems().size());
        assertEquals(PRO_SKU, purchasedItems().get(0).get("_id"));
        // The stored item keeps the quantity as the string "1", not a number.
        assertEquals("1", purchasedItems().get(0).get("quantity"));
        assertEquals(null, findRow(R.string.settingsBuyProTitle));
        // The paid order leads the app to send CONFIRM_NOTIFICATIONS; the forged-broadcast test
        // checks that it is absent there.
        assertTrue(store.requests().contains("CONFIRM_NOTIFICATIONS"));

        View service = row(R.string.settingsServiceTitle);
        touch(service);
        // With PRO on the same touch goes through: ON becomes OFF and the touched row's checkbox
        // is cleared.
        assertEquals(Settings.VALUE.OFF, settings().getOptionValue(Settings.TYPE.SERVICE));
        assertFalse(service.findViewById(R.id.settings_menu_item_checkbox).isSelected());
    }

    @Test
    public void restoreWithNoPurchasesLeavesProOff() {
        touch(row(R.string.settingsRestoreTransactionsTitle));
        AlertDialog restore = assertDialogTitle(R.string.in_app_restore_transactions_title);
        restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("restore done", runUntil(() -> settings().getOptionValue(Settings.TYPE.RESTORE_TRANSACTIONS) == Settings.VALUE.ON));
        // Exactly two requests in this order: the support check, then the restore; touching the
        // restore row sends no purchase.
        assertEquals(2, store.requests().size());
        assertEquals("CHECK_BILLING_SUPPORTED", store.requests().get(0));
        assertEquals("RESTORE_TRANSACTIONS", store.requests().get(1));
        // The waiting dialog gives way to the restore's success dialog.
        assertTrue("restore dialog", runUntil(() -> latestDialogTitle() == R.string.in_app_restore_purchase_history_success_title));
        assertEquals(Settings.VALUE.OFF, settings().getOptionValue(Settings.TYPE.BUY_PRO));
        // A restore with nothing in the store records no order in the history.
        assertTrue(historyStates().isEmpty());
    }

    @Test
    public void restoreAfterAPaidPurchaseTurnsProOn() {
        MarketBillingStore.setPaid(true);
        touch(row(R.string.settingsBuyProTitle));
        assertTrue(runUntil(() -> settings().getOptionValue(Settings.TYPE.BUY_PRO) == Settings.VALUE.ON));
        // As on a new install: PRO off again, the store still has the paid order.
        settings().saveOptionIntoDB(Settings.TYPE.BUY_PRO, Settings.VALUE.OFF);

        touch(row(R.string.settingsRestoreTransactionsTitle));
        assertDialogTitle(R.string.in_app_restore_transactions_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("PRO restored", runUntil(() -> settings().getOptionValue(Settings.TYPE.BUY_PRO) == Settings.VALUE.ON));
        assertEquals(Settings.VALUE.ON, settings().getOptionValue(Settings.TYPE.RESTORE_TRANSACTIONS));
    }

    @Test
    public void purchaseDataWithANonceTheAppNeverSentIsDropped() {
        // A PURCHASED order the app never asked for, as another app could broadcast it.
        Intent forged = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        // A well-formed signed-data payload whose nonce the app did not generate, sent with an
        // empty signature.
        forged.putExtra("inapp_signed_data", "{\"nonce\":42,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\","
                + "\"productId\":\"" + PRO_SKU + "\",\"purchaseTime\":1,\"purchaseState\":0}]}");
        forged.putExtra("inapp_signature", "");
        app.sendBroadcast(forged);

        // There is no state change to wait for, so a fixed one-second run precedes checking that
        // nothing changed.
        runUntil(() -> false, 1000);
        assertTrue(historyStates().isEmpty());
        assertEquals(Settings.VALUE.OFF, settings().getOptionValue(Settings.TYPE.BUY_PRO));
        assertFalse(store.requests().contains("CONFIRM_NOTIFICATIONS"));
    }

    /**
     * Screens.freshOlderVersion(); when another test run on this machine holds the stand-in
     * server's port, its server answers, and the rest is done here.
     */
    static void freshOlderVersion() {
        // Screens.freshOlderVersion overrides the executor, resets the daemon field and removes
        // receivers before StubServer.start, so when that start throws, only the radio, server and
        // ZonaGratis steps after it remain to be done.
        try {
            Screens.freshOlderVersion();
        } catch (IllegalStateException portBusy) {
            ShadowWifiManager.reset();
            ZgServer.reset();
            new ZonaGratis();
        }
    }

    private static Settings settings() {
        // Whichever ZonaGratis this test's setUp created.
        return ZonaGratis.getSettings();
    }

    private static List<Map<String, String>> purchasedItems() {
        try {
            // Any failure from the storage read becomes an AssertionError, so callers and lambdas
            // need no throws clause.
            return ZonaGratis.getMainStorage().getAppStates().getAllPurchasedItems();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** States of the recorded orders of the PRO item, in order. */
    private static List<Integer> historyStates() {
        List<Integer> states = new ArrayList<Integer>();
        // Ordered by purchaseTime, so index 0 is the earliest order; no matching row gives an
        // empty list.
        Cursor cursor = ZonaGratis.getMainStorage().getReadableDatabase().query("history", new String[] { "state" },
                "productId=?", new String[] { PRO_SKU }, null, null, "purchaseTime");
        try {
            while (cursor.moveToNext()) {
                states.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return states;
    }

    private ListAdapter settingsAdapter() {
        ListView list = (ListView) activity.findViewById(R.id.settings_list);
        // Null until the layout holding the list exists; setUp polls on this.
        return list == null ? null : list.getAdapter();
    }

    /** A fresh row of the list with this title, as the list would draw it, or null. */
    private View findRow(int titleId) {
        ListView list = (ListView) activity.findViewById(R.id.settings_list);
        ListAdapter adapter = list.getAdapter();
        String title = activity.getString(titleId);
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row on every call, so a row
            // fetched earlier keeps the state it had then; tests re-read that same view after
            // touching it.
            View view = adapter.getView(i, null, list);
            TextView text = (TextView) view.findViewById(R.id.settings_menu_item_title);
            // contentEquals compares with any CharSequence, so a styled title still matches.
            if (text != null && title.contentEquals(text.getText())) {
                return view;
            }
        }
        return null;
    }

    private View row(int titleId) {
        View view = findRow(titleId);
        assertNotNull("row " + activity.getString(titleId), view);
        return view;
    }

    private void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // A click on touch-up is posted to the main looper rather than run at once; idle() runs it
        // before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of the latest dialog shown, as a string id of the ones tested, or 0. */
    private int latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return 0;
        }
        // Matched by text against only these three ids; any other title, such as the restore
        // prompt, gives 0.
        String title = shadowOf(dialog).getTitle().toString();
        int[] ids = { R.string.in_app_buy_pro_version_during_start_title, R.string.in_app_buy_pro_version_during_select_option_title,
            R.string.in_app_restore_purchase_history_success_title };
        for (int id : ids) {
            if (activity.getString(id).equals(title)) {
                return id;
            }
        }
        return 0;
    }

    private AlertDialog assertDialogTitle(int titleId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(titleId), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private boolean runUntil(BooleanSupplier done) {
        return runUntil(done, 20000);
    }

    /**
     * Runs the main looper in 50 ms steps of its clock (the app's waits are timed on it) and the
     * BillingService starts that CustomReceiver asks for, until done or for timeoutMs (real time).
     */
    private boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // done is checked before each step and the loop stops at the real-time deadline; done is
        // read once more at the end, so a condition met during the last step still counts.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // 50 ms of the looper's clock per step, which lets the app's clock-timed waits expire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runStartedBillingServices();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set rather than failing; the loop still runs until done
                // or the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    private void runStartedBillingServices() {
        Intent next;
        // Robolectric only records started services; this drains that queue, runs each
        // BillingService intent for real and drops any other intent.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && BillingService.class.getName().equals(next.getComponent().getClassName())) {
                // Each start gets a new service instance, created, then given the intent with
                // flags 0 and the next id.
                Robolectric.buildService(BillingService.class, next).create().startCommand(0, ++startId);
            }
        }
    }
}
