/*
 * Opens HolderActivity's map tab, where MapFragmentV2 shows on a GoogleMap the networks MapServer
 * serves for the visible area. The tests check markers, the camera, the server's queries and the
 * location-settings dialog. setUp places the user at SOL_LAT, SOL_LON with a network fix before
 * openMapTab creates the activity and selects the tab. Downloads run on the app's own thread, so
 * waitFor polls while idle moves the main looper's clock and sleeps briefly. Touches go to the map
 * fragment's parent view at pixels the map's projection gives.
 */
package net.miridor.miridorCheckin.ui.mapv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import host.MapServer;
import host.StubServer;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.local.networks.Network;
import net.miridor.miridorCheckin.data.bean.local.networks.NetworkPositions;
import net.miridor.miridorCheckin.data.bean.local.networks.Position;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * The map tab (MapFragmentV2 in HolderActivity) on the Play-services maps stand-in, with the
 * networks of the server stand-in (host.MapServer, stubs/host/host/map_networks.txt): around the
 * Puerta del Sol three lone networks and a crowd of five, further away others.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentV2Test {

    /**
     * Degrees of the user's starting position set in setUp.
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
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A network-provider fix at the starting position is given before any map tab opens, so
        // the map has a position from the start.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(SOL_LAT);
        here.setLongitude(SOL_LON);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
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
            // Destroy comes after setTasks because HolderActivity reads the task list when it is
            // destroyed.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void showsTheNetworksOfTheVisibleAreaGroupingACrowd() throws Exception {
        final GoogleMap map = openMapTab();

        waitFor("the networks around the user on the map", new Callable<Boolean>() {
            public Boolean call() {
                // Markers are added while the download is handled, so the wait needs all three
                // titled markers, including LibreriaArenal, and the one untitled group at once.
                return titles(map).contains("LibreriaArenal") && untitled(map).size() == 1 && titles(map).size() == 3;
            }
        });

        // with every location provider on, no dialog; the camera followed the user
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The camera target must match the user within 1e-9 degrees, at zoom exactly 17.
        assertEquals(SOL_LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(SOL_LON, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);

        // lone networks titled by their SSID; the crowd of five as one untitled group at its middle
        assertEquals("[CafeMayor, LibreriaArenal, SolPlaza]", new TreeSet<String>(titles(map)).toString());
        // The only untitled marker is the group; its position must lie within 1e-5 degrees of the
        // given point, and it must carry an icon bitmap.
        Marker crowd = untitled(map).get(0);
        assertEquals(40.417606, crowd.getPosition().latitude, 1e-5);
        assertEquals(-3.704400, crowd.getPosition().longitude, 1e-5);
        assertTrue(crowd.getIconBitmap() != null);

        // every marker within the visible area; the networks away from it are not asked for
        VisibleRegion region = map.getProjection().getVisibleRegion();
        // Each marker must lie in the rectangle from nearLeft (lowest latitude and longitude) to
        // farRight (highest), which holds while the camera is neither rotated nor tilted.
        for (Marker marker : map.getMarkers()) {
            LatLng p = marker.getPosition();
            assertTrue(marker + " inside", p.latitude >= region.nearLeft.latitude && p.latitude <= region.farRight.latitude
                    && p.longitude >= region.nearLeft.longitude && p.longitude <= region.farRight.longitude);
        }
        // The last query belongs to the current view; its bounds must equal the region's edges as
        // String.valueOf writes the doubles, so they have to be sent unrounded.
        Map<String, String> query = last(MapServer.queries());
        assertEquals(String.valueOf(region.farRight.latitude), query.get("upper_right_lat"));
        assertEquals(String.valueOf(region.nearLeft.longitude), query.get("lower_left_lon"));
        // The request must ask for at most 50 results, open networks only.
        assertEquals("50", query.get("max_results"));
        assertEquals("OPEN", query.get("type"));
    }

    @Test
    public void aNetworkTheAppUploadedShowsOnTheMap() throws Exception {
        // in Salamanca, where the server starts with no network
        moveUser(40.96500, -5.66400);
        // One network with one 20-accuracy position next to the user; the position list is tied to
        // the network by the same MAC.
        final Network network = new Network();
        network.setMac("0a:00:00:00:00:99");
        network.getCharacteristics().setNetworkSsid("KioskMayor");
        final NetworkPositions positions = new NetworkPositions();
        positions.setMac(network.getMac());
        Position position = new Position();
        position.setLat(40.96510);
        position.setLon(-5.66390);
        position.setAccur(20d);
        positions.addPosition(position);
        // A one-element array carries the result out of the anonymous Runnable, which can only
        // capture final locals.
        final boolean[] uploaded = new boolean[1];
        Thread upload = new Thread(new Runnable() {
            public void run() {
                uploaded[0] = WifiPass.getInstance().getServer().uploadOpenNetwork(network, positions);
            }
        });
        upload.start();
        // join waits for the upload thread, so uploaded[0] is set before it is read.
        upload.join();
        assertTrue(uploaded[0]);

        final GoogleMap map = openMapTab();
        waitFor("the uploaded network on the map", new Callable<Boolean>() {
            public Boolean call() {
                return titles(map).contains("KioskMayor");
            }
        });
        // Exactly one marker, since the uploaded network is the only one in this area.
        assertEquals(1, map.getMarkers().size());
        // The LatLng is built from float literals, so the marker is expected at the uploaded
        // coordinates rounded to float; 40.96510f is not the double 40.96510.
        assertEquals(new LatLng(40.96510f, -5.66390f), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void aFailedDownloadLeavesTheMapUsable() throws Exception {
        // The server refuses from the start.
        MapServer.setDown(true);
        final GoogleMap map = openMapTab();
        waitFor("download tried at the user's position", new Callable<Boolean>() {
            public Boolean call() {
                // && calls last only when the list is non-empty; the "40.41" prefix shows the
                // query was for the area around the user.
                return !MapServer.queries().isEmpty() && last(MapServer.queries()).get("upper_right_lat").startsWith("40.41");
            }
        });
        // Extra looper time, so a late failed answer is handled before the markers are counted.
        idle(500);
        assertTrue(map.getMarkers().isEmpty());

        // the server is back: the refresh item brings the networks
        MapServer.setDown(false);
        // Clicks the refreshMap2 menu item as the user would.
        shadowOf(controller.get()).clickMenuItem(R.id.refreshMap2);
        waitFor("the networks after a refresh", new Callable<Boolean>() {
            public Boolean call() {
                return titles(map).size() == 3 && untitled(map).size() == 1;
            }
        });

        // and a drag asks for the networks of the area moved to
        final int queries = MapServer.queries().size();
        // Drags 20 px downward from the centre of the map.
        drag(map, 0, 20);
        waitFor("a download after the drag", new Callable<Boolean>() {
            public Boolean call() {
                return MapServer.queries().size() > queries;
            }
        });
    }

    @Test
    public void aTapOnANetworkOpensItsInfoWindowAndOnAGroupZoomsIn() throws Exception {
        final GoogleMap map = openMapTab();
        waitFor("the networks around the user on the map", new Callable<Boolean>() {
            public Boolean call() {
                return titles(map).size() == 3 && untitled(map).size() == 1;
            }
        });

        // Finds SolPlaza by its title; if it is missing, sol stays null and tap throws.
        Marker sol = null;
        for (Marker marker : map.getMarkers()) {
            if ("SolPlaza".equals(marker.getTitle())) {
                sol = marker;
            }
        }
        tap(map, sol.getPosition());
        // A tap on a lone network opens its info window and leaves the zoom at 17.
        assertEquals(sol, map.getInfoWindowMarker());
        assertEquals(17f, map.getCameraPosition().zoom, 0f);

        final LatLng crowd = untitled(map).get(0).getPosition();
        final int queries = MapServer.queries().size();
        // A tap on the group is expected to zoom one level in, centred on the group.
        tap(map, crowd);
        idle(100);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
        assertEquals(crowd, map.getCameraPosition().target);
        // the smaller area is asked for again
        waitFor("a download of the zoomed-in area", new Callable<Boolean>() {
            public Boolean call() {
                // The new query's upper latitude must be less than 0.001 degrees above the group,
                // which shows the requested area shrank with the zoom.
                return MapServer.queries().size() > queries
                        && Double.parseDouble(last(MapServer.queries()).get("upper_right_lat")) < crowd.latitude + 0.001;
            }
        });
    }

    @Test
    public void aStillUserIsNotDownloadedForAgainAndAfterADragTheMapFollowsOnlyBackOnTheTab() throws Exception {
        final GoogleMap first = openMapTab();
        waitFor("the networks around the user on the map", new Callable<Boolean>() {
            public Boolean call() {
                return titles(first).size() == 3 && untitled(first).size() == 1;
            }
        });
        // the position timer runs every 2 s: while the user stays, no new camera move or download
        int queries = MapServer.queries().size();
        // 30 rounds of 200 ms give 6 s of looper time, three runs of the 2 s timer, while the user
        // stays still.
        for (int i = 0; i < 30; i++) {
            idle(200);
        }
        assertEquals(queries, MapServer.queries().size());

        // a drag stops the following
        drag(first, 0, 40);
        // The camera target right after the drag, which must not move when the user does.
        LatLng dragged = first.getCameraPosition().target;
        moveUser(SOL_LAT + 0.0005, SOL_LON + 0.0005);
        // 2500 ms covers at least one 2 s timer run after the user moves 0.0005 degrees each way.
        idle(2500);
        assertEquals(dragged, first.getCameraPosition().target);

        // back on the map tab the map follows the user again, move after move
        ActionBar actionBar = controller.get().getSupportActionBar();
        // Leaving the map tab and selecting it again is expected to restart the following.
        actionBar.selectTab(actionBar.getTabAt(HolderActivity.TAB_DASHBOARD_INDEX));
        idle(200);
        actionBar.selectTab(actionBar.getTabAt(HolderActivity.TAB_MAP_INDEX));
        idle(2500);
        // The map is looked up again by tag instead of reusing first.
        final GoogleMap map = mapOf(controller.get());
        // Exact LatLng equality: the camera must sit on the new fix itself.
        assertEquals(new LatLng(SOL_LAT + 0.0005, SOL_LON + 0.0005), map.getCameraPosition().target);
        moveUser(SOL_LAT + 0.0010, SOL_LON + 0.0010);
        idle(2500);
        assertEquals(new LatLng(SOL_LAT + 0.0010, SOL_LON + 0.0010), map.getCameraPosition().target);
    }

    @Test
    public void withALocationProviderOffItOffersTheLocationSettings() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is switched off; the network provider stays on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openMapTab();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.native_localization_dialog_body),
                shadowOf(dialog).getMessage().toString());
        // The positive button is expected to start the location source settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle runs the click's work before the started intent is read.
        idle(10);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
    }

    static GoogleMap mapOf(HolderActivity activity) {
        // The fragment added under the tag "map" gives its GoogleMap through getMap.
        return ((MapFragmentV2) activity.getSupportFragmentManager().findFragmentByTag("map")).getMap();
    }

    private GoogleMap openMapTab() {
        controller = Robolectric.buildActivity(HolderActivity.class).setup();
        HolderActivity activity = controller.get();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(HolderActivity.TAB_MAP_INDEX));
        // Lets the tab's fragment transaction run so that mapOf finds the fragment.
        idle(200);
        return mapOf(activity);
    }

    private void moveUser(double lat, double lon) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
    }

    /** The map's touch wrapper, the fragment's root view, as the user touches it. */
    private View touchView(GoogleMap map) {
        MapFragmentV2 fragment = (MapFragmentV2) controller.get().getSupportFragmentManager().findFragmentByTag("map");
        // Events go to the parent of the fragment's view, where the tests expect touches to be
        // handled.
        return (View) fragment.getView().getParent();
    }

    private void tap(GoogleMap map, LatLng where) {
        // The projection turns the LatLng into the screen pixel where it is drawn.
        Point p = map.getProjection().toScreenLocation(where);
        View view = touchView(map);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same pixel 50 ms apart, with no move in between.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    private void drag(GoogleMap map, int dx, int dy) {
        View view = touchView(map);
        // Starts at the centre of the view, with one MOVE by dx, dy at 50 ms and the UP at the
        // moved point at 100 ms; a positive dy moves the finger down.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            // Keeps titled markers only; untitled keeps the rest, so each marker is in exactly one
            // of the two lists.
            if (marker.getTitle() != null) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    static List<Marker> untitled(GoogleMap map) {
        List<Marker> markers = new ArrayList<Marker>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle() == null) {
                markers.add(marker);
            }
        }
        return markers;
    }

    static <T> T last(List<T> list) {
        // Throws IndexOutOfBoundsException on an empty list.
        return list.get(list.size() - 1);
    }

    /** Runs the main looper while the app's download thread works, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 10 s deadline; the condition is checked before the deadline each round, so a late
        // success still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            idle(50);
        }
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms, then sleeps at most 50 ms of real time so the
        // download thread can progress.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(Math.min(ms, 50));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
