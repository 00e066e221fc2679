/*
 * Opens HolderActivity's map tab with MapFragmentV1, moves the simulated user to SOL_LAT, SOL_LON
 * and waits for MapServer's networks to appear as items of MapOverlaySet overlays. Answers arrive
 * on the app's download thread, so waitFor polls a condition while idle advances the main looper
 * and sleeps briefly. setUp resets the static tab field and MapServer's down flag, which outlive a
 * test. tearDown hands HolderActivity a task list before destroying it.
 */
package net.miridor.miridorCheckin.ui.mapv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import host.MapServer;
import host.ShadowLocalActivityManager;
import host.StubServer;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ui.HolderActivity;
import net.miridor.miridorCheckin.ui.TabListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The map tab of old Android versions (MapFragmentV1 hosting ui.mapv1.MapActivity) on the Maps v1
 * stand-in, with the networks of the server stand-in (host.MapServer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public class MapFragmentV1Test {

    /**
     * The user's position in degrees, where the networks the tests expect lie.
     */
    static final double SOL_LAT = 40.41690;
    static final double SOL_LON = -3.70350;

    private ActivityController<HolderActivity> controller;

    @Before
    public void setUp() {
        // HolderActivity keeps the tab last shown in a static field, for the next one it creates
        ReflectionHelpers.setStaticField(HolderActivity.class, "currentSelectedTab", HolderActivity.TAB_DASHBOARD_INDEX);
        StubServer.start();
        // The down flag is static server state, so it is cleared in case an earlier test left it
        // on.
        MapServer.setDown(false);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and both providers are switched on, so simulated GPS fixes can reach the app.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        MapServer.setDown(false);
        if (controller != null) {
            ActionBar actionBar = controller.get().getSupportActionBar();
            // Returns to the dashboard tab before the activity is taken down.
            actionBar.selectTab(actionBar.getTabAt(HolderActivity.TAB_DASHBOARD_INDEX));
            // the device's task list, which HolderActivity reads when it is destroyed
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.numActivities = 1;
            task.topActivity = new ComponentName(controller.get(), HolderActivity.class);
            shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
            // The task list is set before destroy because destroy is where HolderActivity reads
            // it.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void showsTheNetworksAroundTheUserThroughItsOverlay() throws Exception {
        final CustomMapView mapView = openMapTab();

        moveUser(SOL_LAT, SOL_LON);
        waitFor("the networks around the user in the overlay", new Callable<Boolean>() {
            public Boolean call() {
                // Four items are expected: three titled networks and one untitled.
                return items(mapView).size() == 4;
            }
        });
        // GeoPoint takes int millionths of a degree, so 40.41690 becomes about 40416900; the map
        // is expected to be centred on the user.
        assertEquals(new com.google.android.maps.GeoPoint((int) (SOL_LAT * 1E6), (int) (SOL_LON * 1E6)), mapView.getMapCenter());
        List<String> titles = new ArrayList<String>();
        for (OverlayItem item : items(mapView)) {
            titles.add(String.valueOf(item.getTitle()));
        }
        // String.valueOf turns the untitled item's null title into "null", and the TreeSet sorts
        // and drops duplicates; "null" sorts last because lowercase letters follow uppercase in
        // String order.
        assertEquals("[CafeMayor, LibreriaArenal, SolPlaza, null]", new TreeSet<String>(titles).toString());
    }

    @Test
    public void aFailedDownloadIsToldAndATouchOnTheMapTriesAgain() throws Exception {
        // The server refuses before the tab opens, so the first download fails.
        MapServer.setDown(true);
        final CustomMapView mapView = openMapTab();
        moveUser(SOL_LAT, SOL_LON);
        final String notice = RuntimeEnvironment.getApplication().getString(R.string.dialog_right_password_invalid_internet_title);
        waitFor("a notice of the failed download", new Callable<Boolean>() {
            public Boolean call() {
                return notice.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the failed download, no overlay holds an item.
        assertTrue(items(mapView).isEmpty());

        // the user lifts a finger from the map: the area is asked for again
        MapServer.setDown(false);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart; the lifted finger is what should start
        // the new download.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        waitFor("the networks after the touch", new Callable<Boolean>() {
            public Boolean call() {
                return items(mapView).size() == 4;
            }
        });
    }

    /** HolderActivity's map tab as it makes it on Android 2.1 and older. */
    private CustomMapView openMapTab() {
        // setup() creates, starts and resumes HolderActivity before its tab changes.
        controller = Robolectric.buildActivity(HolderActivity.class).setup();
        // ActionBarSherlock's own action bar of API 7 needs what Robolectric lacks, so the tab is
        // given the listener HolderActivity gives it at API 7
        ActionBar actionBar = controller.get().getSupportActionBar();
        ActionBar.Tab mapTab = actionBar.getTabAt(HolderActivity.TAB_MAP_INDEX);
        mapTab.setTabListener(new TabListener<MapFragmentV1>(controller.get(), "map", MapFragmentV1.class));
        actionBar.selectTab(mapTab);
        // 200 ms of looper time lets the tab's fragment transaction run and the hosted activity
        // build its map.
        idle(200);
        MapFragmentV1 fragment = (MapFragmentV1) controller.get().getSupportFragmentManager().findFragmentByTag("map");
        // The map view belongs to the activity the fragment hosts, not to HolderActivity.
        return (CustomMapView) fragment.getHostedActivity().findViewById(R.id.map);
    }

    static List<OverlayItem> items(CustomMapView mapView) {
        List<OverlayItem> items = new ArrayList<OverlayItem>();
        // Walks a copy of the overlay list taken at the start and skips overlays of other types.
        for (Overlay overlay : new ArrayList<Overlay>(mapView.getOverlays())) {
            if (overlay instanceof MapOverlaySet) {
                MapOverlaySet set = (MapOverlaySet) overlay;
                for (int i = 0; i < set.size(); i++) {
                    items.add(set.getItem(i));
                }
            }
        }
        return items;
    }

    private void moveUser(double lat, double lon) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        // The fix goes to the location listeners registered with the manager, as a GPS update.
        shadowOf(locationManager).simulateLocation(here);
    }

    /** Runs the main looper while the app's download thread works, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before the deadline, so one that holds at the last poll still
        // passes; after 15 s the test fails with "no " plus the description.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            idle(50);
        }
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, then sleeps at most 50
        // ms of real time for the download thread; idle(200) sleeps 50 ms and idle(10) sleeps 10
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(Math.min(ms, 50));
        } catch (InterruptedException e) {
            // Interruption becomes a test failure because idle declares no checked exception.
            throw new AssertionError(e);
        }
    }
}
