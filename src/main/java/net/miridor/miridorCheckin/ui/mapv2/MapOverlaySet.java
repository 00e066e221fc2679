package net.miridor.miridorCheckin.ui.mapv2;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.util.UtilImage;

/**
 * Keeps single-network markers and cluster markers in separate lists. Each list has a set of the
 * positions already used, so a position gets at most one marker of each kind. The add methods are
 * called on the UI thread.
 */
public class MapOverlaySet {

  /**
   * Only the initial capacity of the lists and sets; the real cap is the maxNetworks argument.
   */
  private static final int CAPACITY = 130;

  private List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>(CAPACITY));

  private List<Marker> markersCluster = Collections.synchronizedList(new ArrayList<Marker>(
      CAPACITY));

  private Set<Point> usedPoints = Collections.synchronizedSet(new HashSet<Point>(CAPACITY));

  private Set<Point> usedPointsCluster = Collections.synchronizedSet(new HashSet<Point>(CAPACITY));

  private GoogleMap mMap;

  private Context context;

  public MapOverlaySet(GoogleMap map, Context argContext) {
    context = argContext;
    mMap = map;
    // Creating the set removes every marker already on the map.
    map.clear();
  }

  /**
   * Add an overlay to the map.
   */
  public void addMarker(int maxNetworks, MarkerOptions markerOption, String title) {
    //carefull for this method we must be called from the UI Thread anly
    markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.flag));
    markerOption.title(title);
    // if there is something already in that place, don't put more items there
    Point point = new Point(markerOption.getPosition().latitude, markerOption.getPosition().longitude, 1);
    // When the position is already used the whole call is skipped, so no second title is added
    // there.
    if (!usedPoints.contains(point)) {
      // this should be a fast method
      LogWifiPass.trace(this, String.format("markers.size = %d maxNetWorks = %d", markers.size(), maxNetworks));
      // At the cap the marker at index 0, the oldest, is removed first, so the list never grows
      // past maxNetworks.
      if (markers.size() >= maxNetworks) {
        // We remove the oldest overlay in the map
        Marker marker = markers.get(0);
        usedPoints.remove(new Point(marker.getPosition().latitude, marker.getPosition().longitude, 1));
        marker.remove();
        markers.remove(0);
      }

      usedPoints.add(point);
      Marker marker = mMap.addMarker(markerOption);
      markers.add(marker);
    }
  }

  /**
   * Add a cluster overlay to the map.
   */
  public void addMarkerCluster(int maxNetworks, MarkerOptions markerOption, int count) {
    // we must called from the UI Thread only
    Bitmap bm;
    // Below 100 the count goes on the small cluster icon; from 100 on, the other icon is used, and
    // counts of 999 or more show "+999".
    if (count < 100) {
      bm = UtilImage.writeOnDrawable(context, R.drawable.icon_cluster2, String.valueOf(count));
    }
    else {
      bm = UtilImage.writeOnDrawable(context, R.drawable.icon_cluster4, count >= 999 ? "+999" : String.valueOf(count));
    }
    markerOption.icon(BitmapDescriptorFactory.fromBitmap(bm));
    
    // if there is something already in that place, don't put more items there
    Point point = new Point(markerOption.getPosition().latitude, markerOption.getPosition().longitude, 1);
    if (!usedPointsCluster.contains(point)) {
      // this should be a fast method
      LogWifiPass.trace(this, String.format("markers.size = %d maxNetWorks = %d", markers.size(), maxNetworks));
      if (markersCluster.size() >= maxNetworks) {
        // We remove the oldest overlay in the map
        Marker marker = markersCluster.get(0);
        usedPointsCluster.remove(new Point(marker.getPosition().latitude, marker.getPosition().longitude, 1));
        marker.remove();
        markersCluster.remove(0);
      }

      usedPointsCluster.add(point);
      Marker marker = mMap.addMarker(markerOption);
      markersCluster.add(marker);
    }
  }

  /**
   * Counts single-network markers only, not clusters.
   */
  public int size() {
    return markers.size();
  }

  /**
   * Removes both kinds of markers from the map and replaces each list and set with a new empty
   * one.
   */
  public void removeAllClusters() {
    Iterator<Marker> ite = markersCluster.iterator();
    while (ite.hasNext()) {
      Marker marker = ite.next();
      marker.remove();
    }
    markersCluster = Collections.synchronizedList(new ArrayList<Marker>(CAPACITY));
    usedPointsCluster = Collections.synchronizedSet(new HashSet<Point>(CAPACITY));
    ite = markers.iterator();
    while (ite.hasNext()) {
      Marker marker = ite.next();
      marker.remove();
    }
    markers = Collections.synchronizedList(new ArrayList<Marker>(CAPACITY));
    usedPoints = Collections.synchronizedSet(new HashSet<Point>(CAPACITY));
  }
}
