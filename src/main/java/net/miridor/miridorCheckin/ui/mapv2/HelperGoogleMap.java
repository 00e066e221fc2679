/*
 * Puts a GoogleMap into the normal map type at zoom FIRST_ZOOM, and reads the camera's visible
 * region into nested pairs: far-right corner (lat, lon) first, near-left corner (lat, lon) second.
 */
package net.miridor.miridorCheckin.ui.mapv2;

import android.util.Pair;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.VisibleRegion;

public class HelperGoogleMap {

  public final static int FIRST_ZOOM = 17;

  public void initMap(GoogleMap mMap) {
    // A null map is left untouched, so calling this before the map exists does nothing.
    if (mMap != null) {
      // Show Google Map Type Normal (Vector)
      mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      mMap.moveCamera(CameraUpdateFactory.zoomTo(FIRST_ZOOM));
    }
  }

  public Pair<Pair<Double, Double>, Pair<Double, Double>> getMapCorners(GoogleMap mMap) {
    Pair<Pair<Double, Double>, Pair<Double, Double>> corners = null;
    if (mMap != null && mMap.getProjection() != null) {
      VisibleRegion vr = mMap.getProjection().getVisibleRegion();
      double upper_right_lat = vr.farRight.latitude;
      double upper_right_lon = vr.farRight.longitude;
      double lower_left_lat = vr.nearLeft.latitude;
      double lower_left_lon = vr.nearLeft.longitude;
      corners = new Pair<Pair<Double, Double>, Pair<Double, Double>>(new Pair<Double, Double>(
          upper_right_lat, upper_right_lon), new Pair<Double, Double>(lower_left_lat,
          lower_left_lon));
    } else {
      // Without a map or projection, both corners are (0, 0) rather than null, so callers can
      // always unwrap the pairs.
      corners = new Pair<Pair<Double, Double>, Pair<Double, Double>>(new Pair<Double, Double>(0d,
          0d), new Pair<Double, Double>(0d, 0d));
    }
    return corners;
  }

}
