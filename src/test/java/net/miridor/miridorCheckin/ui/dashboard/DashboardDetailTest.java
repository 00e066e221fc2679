package net.miridor.miridorCheckin.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.time.Duration;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.handling.WifiPassLocalData;
import net.miridor.miridorCheckin.ui.HolderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The dashboard's rows open their details (phone: an activity each; tablet: HolderActivity's
 * detail pane) and the Reset buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardDetailTest {

    private WifiPassLocalData data;

    /** The screens shown, and whether each is in front now (it is stopped after the test). */
    private ActivityController<HolderActivity> holder;

    private boolean holderResumed;

    private ActivityController<? extends Activity> detail;

    private boolean detailResumed;

    private long secondsConnected;

    /** Kept in local data: a second connected, 7 of 12 networks explored, 1234 of 5000 scanned at 12 in five minutes. */
    @Before
    public void keepFigures() throws InterruptedException {
        data = WifiPass.getInstance().getLocalData();
        data.setLastConnected(true);
        Thread.sleep(1100);
        data.resetLastConnected(true);
        secondsConnected = data.getLiveTotalConnected(false) / 1000;
        data.setNetworksConnected(7L);
        data.setNetworksConnectedTotal(12L);
        data.setActualNetworksScanned(1234L);
        data.setTotalNetworksScanned(5000L);
        data.setNetworksScannedLastFiveMin(12L);
        data.setIncrementTimeDelta(25000L);
        data.setTotalTimeIncrement(System.currentTimeMillis());
    }

    @After
    public void leaveTheApp() {
        if (detailResumed) {
            detail.pause().stop();
        }
        if (holderResumed) {
            holder.pause().stop();
        }
    }

    private ListView showHolder() {
        holder = Robolectric.buildActivity(HolderActivity.class).setup();
        holderResumed = true;
        return dashboardList(holder.get());
    }

    @Test
    public void eachRowOpensItsDetailWithLocalFigures() {
        final ListView list = showHolder();

        final Activity time = openRow(list, 0, TimeConnectedActivity.class);
        assertEquals("00:00'", text(time, R.id.dashboard_time1));
        assertEquals(String.format("%02d''", secondsConnected), text(time, R.id.dashboard_time2));
        assertEquals(String.format("Total: 00:00'%02d''", secondsConnected), text(time, R.id.dashboard_simple_total_text));
        back(time);

        final Activity explored = openRow(list, 1, NetworksExploredActivity.class);
        assertEquals("7", text(explored, R.id.dashboard_simple_number));
        assertEquals("Total: 12", text(explored, R.id.dashboard_simple_total_text));
        back(explored);

        final Activity scanned = openRow(list, 2, NetworksScannedActivity.class);
        assertEquals(NumberFormat.getInstance().format(1234), text(scanned, R.id.dashboard_simple_number));
        assertEquals("About 2.4 networks scanned per minute", text(scanned, R.id.dashboard_simple_total_text));
    }

    @Test
    @Config(qualifiers = "large")
    public void onTabletRowOpensItsDetailInThePane() {
        final ListView list = showHolder();
        assertTrue(holder.get().isTablet());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();

        final Fragment pane = holder.get().getSupportFragmentManager().findFragmentById(R.id.fragmentMiddleContainer);
        assertTrue(pane instanceof NetworksExploredFragment);
        assertEquals("7", ((TextView) pane.getView().findViewById(R.id.dashboard_simple_number)).getText().toString());
    }

    @Test
    public void resetSetsTimeConnectedToZeroAndTheDashboardShowsIt() {
        final ListView list = showHolder();
        assertEquals(String.format("%02d''", secondsConnected), rowText(list, 0, R.id.dashboard_time_connected_second_text));

        final Activity time = openRow(list, 0, TimeConnectedActivity.class);
        time.findViewById(R.id.dashboard_button).performClick();
        idle();

        assertEquals(0L, data.getLiveTotalConnected(true));
        assertEquals("00''", text(time, R.id.dashboard_time2));
        // the total ever keeps the time
        assertEquals(String.format("Total: 00:00'%02d''", secondsConnected), text(time, R.id.dashboard_simple_total_text));

        back(time);
        assertEquals("00'", rowText(list, 0, R.id.dashboard_time_connected_first_text));
        assertEquals("00''", rowText(list, 0, R.id.dashboard_time_connected_second_text));
    }

    @Test
    public void resetOfNetworksExploredSetsTheCountToZero() {
        final ListView list = showHolder();

        final Activity explored = openRow(list, 1, NetworksExploredActivity.class);
        final long before = System.currentTimeMillis();
        explored.findViewById(R.id.dashboard_button).performClick();
        idle();

        assertEquals("0", text(explored, R.id.dashboard_simple_number));
        assertEquals("Total: 12", text(explored, R.id.dashboard_simple_total_text));
        assertTrue(data.getNetworksConnectedTimeSinceLastReset() >= before);

        back(explored);
        assertEquals("0", rowText(list, 1, R.id.dashboard_simple_number));
    }

    private static ListView dashboardList(final HolderActivity holder) {
        final Fragment dashboard = holder.getSupportFragmentManager().findFragmentByTag("dashboard");
        assertTrue(dashboard instanceof DashboardFragment);
        idle();
        return (ListView) dashboard.getView().findViewById(R.id.dashboard_list);
    }

    /** Taps the row as a user does: HolderActivity goes to the background, the detail opens. */
    private Activity openRow(final ListView list, final int position, final Class<? extends Activity> expected) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        final Intent intent = shadowOf(holder.get()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        holder.pause();
        holderResumed = false;
        detail = Robolectric.buildActivity(expected, intent).setup();
        detailResumed = true;
        holder.stop();
        idle();
        return detail.get();
    }

    /** Back from the detail to HolderActivity. */
    private void back(final Activity shown) {
        shown.finish();
        detail.pause();
        detailResumed = false;
        holder.restart().resume();
        holderResumed = true;
        detail.stop().destroy();
        idle();
    }

    /** The dashboard and detail figures are refreshed every 500 ms. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(final ListView list, final int position, final int id) {
        final View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
