/*
 * Checks, under Robolectric with a real map view, that MapOverlaySet holds at most the given
 * number of markers (here 2), drops the oldest when one more arrives, and accepts a dropped place
 * again. addMarker and addMarkerCluster are each tested. Each test reads the map's markers back in
 * order, as titles or latitudes, and compares them as one string.
 */
package net.miridor.miridorCheckin.ui.mapv2;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cap of MapOverlaySet: at max_results markers the oldest goes, and its place is free again.
 */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaySetTest {

    private GoogleMap map;

    private MapOverlaySet set;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts with an empty map and a fresh set bound to
        // it.
        map = new MapView(RuntimeEnvironment.getApplication()).getMap();
        set = new MapOverlaySet(map, RuntimeEnvironment.getApplication());
    }

    @Test
    public void anEvictedNetworkCanBeShownAgain() {
        // With a cap of 2, the third call drops A, the first added, leaving B then C.
        set.addMarker(2, at(1), "A");
        set.addMarker(2, at(2), "B");
        set.addMarker(2, at(3), "C");
        assertEquals("[B, C]", titles().toString());

        // A's place was freed when it was dropped, so A is accepted again and B, now the oldest,
        // goes.
        set.addMarker(2, at(1), "A");
        assertEquals("[C, A]", titles().toString());
        // a place still shown takes no second marker
        set.addMarker(2, at(3), "C again");
        assertEquals("[C, A]", titles().toString());
    }

    @Test
    public void anEvictedGroupCanBeShownAgain() {
        set.addMarkerCluster(2, at(1), 5);
        set.addMarkerCluster(2, at(2), 120);
        set.addMarkerCluster(2, at(3), 1200);
        // Clusters are compared by latitude: with a cap of 2, the cluster at 1 is dropped.
        assertEquals("[2.0, 3.0]", positions().toString());

        set.addMarkerCluster(2, at(1), 5);
        assertEquals("[3.0, 1.0]", positions().toString());
    }

    /**
     * Fixes longitude at 1 so a test names each place by its latitude alone.
     */
    private static MarkerOptions at(double lat) {
        return new MarkerOptions().position(new LatLng(lat, 1));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // The expected lists are ordered, so these asserts depend on the order in which getMarkers
        // returns the markers.
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private List<Double> positions() {
        List<Double> positions = new ArrayList<Double>();
        for (Marker marker : map.getMarkers()) {
            positions.add(marker.getPosition().latitude);
        }
        return positions;
    }
}
