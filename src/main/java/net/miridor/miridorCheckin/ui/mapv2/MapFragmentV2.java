package net.miridor.miridorCheckin.ui.mapv2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockMapFragment;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.server.from.Network;
import net.miridor.miridorCheckin.data.bean.server.from.NetworkResultBean;
import net.miridor.miridorCheckin.io.http.ConnectionException;
import net.miridor.miridorCheckin.io.http.HttpHelper;
import net.miridor.miridorCheckin.io.http.HttpMethod;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.util.Sleeper;
import net.miridor.miridorCheckin.util.ToastControl;

/**
 * Map fragment using google play services and the new Google Map API v2
 */
public class MapFragmentV2 extends SherlockMapFragment {

  /**
   * Maximum zoom allowed when you are using the map
   */
  public static final int MAX_ZOOM = 20;

  /**
   * Period of the zoomChecker poll; each run reposts itself this far ahead.
   */
  private static final int ZOOM_CHECKING_DELAY_MS = 1000;

  /**
   * Maximum networks shown when you are using the map. The rest are discarded.
   */
  private static final int SERVER_MAX_NETWORKS = 50000;

  /**
   * Above this zoom the camera listener switches to satellite tiles.
   */
  public static final int START_ZOOM = 19;

  /**
   * Minimum zoom before show the alternative when you are using the map
   */
  public static final int MIN_ZOOM = 17;

  /**
   * Total time in millis to show all the networks in the loop. This is to show the networks inside
   * a map with an animation
   */
  private static final int MILLIS_TOTAL_TO_SHOW_NETWORKS = 500;

  /**
   * Delay in millis between two checks of the user location.
   */
  private static final int DELAY_MILLIS_UPDATE_LOCATION = 2000;

  /**
   * This is the map view
   */
  private GoogleMap mMap;

  /**
   * This is a helper class to do common tasks with the map
   */
  private final HelperGoogleMap helperMap = new HelperGoogleMap();

  private View mOriginalContentView;
  private TouchableWrapper mTouchView;

  private PopulateMapInThread lastTask;

  /**
   * Stays -1 until the first camera change; tapping a cluster zooms to this value plus one.
   */
  private int zoomLevelBefore = -1;

  private Runnable zoomChecker;

  /**
   * Last zoom seen by zoomChecker; any change triggers a new download.
   */
  private float oldZoomLevel;

  /**
   * Written on the main thread just before each download thread starts, and read by that thread to
   * build its request.
   */
  private Pair<Pair<Double, Double>, Pair<Double, Double>> mapCorners;

  // the set of networks being shown
  private MapOverlaySet networksOverlaySet;

  /**
   * refresh menu item pointer. It is here and not inside onCreateOptionsMenu because we don't need
   * to constantly update it.
   */
  private MenuItem refreshMenuItem;

  /**
   * This controls that the loading message is shown only the first time the map is started
   */
  private static final AtomicBoolean FIRST_TIME = new AtomicBoolean(true);

  /**
   * Used to update the location and keep under control the logic we use to decide to reposition the
   * camera.
   */
  private final Handler handler = new Handler();

  /**
   * Used to decide if we must do a reposition animation when we obtain a new localization
   * information. For example, if the user is exploring the map, we must not do it.
   */
  private boolean repositionWhenLocationUpdated;

  private boolean firstRequestLocation = true;

  private MarkerOptions lastMarker;

  /**
   * One permit: only one download thread fills the overlay at a time. A newer thread waits in
   * acquire until the older one releases, and an interrupt while waiting ends it without output.
   */
  private static final Semaphore POPULATE_LOCK = new Semaphore(1);

  // This timer is executed each 2 seconds. It checks if the user location has changed and if we can
  // do the animation or not, once we have the new location.
  private final Runnable timer = new Runnable() {

    @Override
    public void run() {
      // With the flag off this run does not repost itself, so the loop stops until something posts
      // it again.
      if (!repositionWhenLocationUpdated) {
        // In this case, we don't need to reposition the camera. It is an abort signal
        handler.removeCallbacks(this);
      } else {
        // Gett the last location we know about user position
        Location location = mMap.getMyLocation();
        // getMyLocation stays null until the map layer has a fix; the last known network fix is
        // tried next, then the GPS fix.
        if (location == null) {
          SherlockFragmentActivity activity = getSherlockActivity();
          if (activity != null) {
            LocationManager locationManager = (LocationManager) activity
                .getSystemService(Context.LOCATION_SERVICE);

            // try localization by WIFI
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
              location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
          }
        }
        if (location != null) {
          // Beware of the accuracy of user location. Don't let a sudden change of
          // location,for wrong reasons, can make the map jump all around.
          MarkerOptions lastMarkerLocal = lastMarker;
          // With no previous marker any fix counts as a move; otherwise both latitude and
          // longitude must differ from it.
          boolean changeLocation = true;
          if (lastMarkerLocal != null) {
            changeLocation = Math.abs(location.getLatitude()
                - lastMarkerLocal.getPosition().latitude) > 0
                && Math.abs(location.getLongitude() - lastMarkerLocal.getPosition().longitude) > 0;
          }
          if (changeLocation) {
            // We determine here if we must do an animation or not to reach the last known user
            // location
            LatLng myPosition = new LatLng(location.getLatitude(), location.getLongitude());
            // The first fix jumps without animation so the camera lands on the user at once; later
            // fixes animate.
            if (!firstRequestLocation) {
              // Do a graphic animation because it is not the first time we receive something
              animateToPosition(myPosition);
            } else {
              // Here, we try to reach the most early user-location. We don't want any graphic
              // animation
              moveToPosition(myPosition);
              firstRequestLocation = false; // Not do animation on the next timer
            }
            lastMarker = new MarkerOptions().position(myPosition);
          }
        }
        // We reschedule the timer 2 seconds in the future
        handler.postDelayed(this, DELAY_MILLIS_UPDATE_LOCATION);
      }
    }
  };

  /**
   * The hosting activity must implement this. onStart casts to it and keeps the returned item to
   * show and hide the loading wheel.
   */
  public interface MapFragmentCreationListener {
    MenuItem onCreateMapFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Store original View for click listeners and intercept clicks without drawing to map
    mOriginalContentView = super.onCreateView(inflater, container, savedInstanceState);
    mMap = getMap();
    // TouchableWrapper to catch touches on map.
    mTouchView = new TouchableWrapper(this.getActivity());
    mTouchView.addView(mOriginalContentView);
    // Returning true marks every touch on the wrapper as handled.
    mTouchView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // consume every touch event on the wrapper
        return true;
      }
    });
    // The wrapper becomes the fragment's root view, while getView still returns the inner map
    // view.
    return mTouchView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    final GoogleMap map = mMap;

    // getMap gives null when the map cannot be created; then no listeners, zoom checker or
    // location timer are set up.
    if (map != null) {
      // A good idea to first check that the device hardware is compatible with the map before
      // adding any map-specific code.
      NativeSettingsLocalizationDialog localizeSettings = new NativeSettingsLocalizationDialog();
      localizeSettings.checkIfWeCanRunLocalization(getSherlockActivity());

      // configurate the map to a desired state
      helperMap.initMap(map);

      // Initialize the network set
      networksOverlaySet = new MapOverlaySet(map, getActivity());

      map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
          // I don't know why, but we receive a lot of asynchronous messages about the
          // camera change.
          populateNetworksInThread();
          // A camera change during a touch turns off automatic recentring until onStart turns it
          // back on.
          if (mTouchView.mMapIsTouched) {
            // If the user is touching the map, then we must not to try
            // reposition when
            // user-location updated:we should not interfere with user tasks
            repositionWhenLocationUpdated = false;
          }

          // The zoom is truncated: 19.7 counts as 19, so satellite tiles start at 20.0.
          int currentZoomLevel = (int) map.getCameraPosition().zoom;

          if (currentZoomLevel > MapFragmentV2.START_ZOOM) {
            // If we are in this zoom level, we want to see the satellite map,
            // because it has
            // better detail
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
          } else {
            // In other case, we want to see the normal map
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
          }
          // Zoom is pulled back to MAX_ZOOM with a notice when it passes that limit.
          if (currentZoomLevel > MapFragmentV2.MAX_ZOOM) {
            // If user is trying to go beyond the limit, we must stop him
            map.moveCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM));
            ToastControl.makeText(getActivity(), getActivity().getString(R.string.zoom_max_toast),
                Style.INFO, 0);
          } else if (currentZoomLevel < MapFragmentV2.MIN_ZOOM) {
            if (currentZoomLevel != zoomLevelBefore) {
              // zoomed out below the minimum: nothing is shown to the user
            }
          }
          zoomLevelBefore = currentZoomLevel;
        }
      });

      map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
          // We must not reposition the map when user location is updated
          repositionWhenLocationUpdated = false;
        }
      });

      map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
          // Titled markers are single networks and open their info window; untitled ones are
          // clusters, and tapping one zooms a level in on it. Returning true stops the map's
          // default marker handling.
          if (marker.getTitle() != null && !"".equals(marker.getTitle())) {
            marker.showInfoWindow();
          } else {
            LatLng latLngCluster = marker.getPosition();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngCluster, zoomLevelBefore + 1));
          }
          return true;
        }
      });

      zoomChecker = new Runnable() {
        @Override
        public void run() {
          // here we will check automatically the zoom so we don't have to check the zoom manually
          // on our code
          float newZoomLevel = map.getCameraPosition().zoom;
          // Exact float comparison, so any zoom change at all starts a new download.
          if (oldZoomLevel != newZoomLevel) {
            oldZoomLevel = newZoomLevel;
            populateNetworksInThread();
          }
          // Removing before posting keeps at most one pending zoomChecker in the queue.
          handler.removeCallbacks(zoomChecker);
          handler.postDelayed(zoomChecker, ZOOM_CHECKING_DELAY_MS);
        }
      };

      // The first check runs at once on this thread and schedules the following ones.
      zoomChecker.run();

      // When our fragment is created:
      // 1) we do all the map tasks here
      // 2) in onStart, we update our interface to be more useful for the user

      // 1
      map.setMyLocationEnabled(true);
      // Starts the location timer, which keeps reposting itself while recentring stays enabled.
      handler.post(timer);
    }
  }

  // Returns the original map view instead of the touch wrapper.
  @Override
  public View getView() {
    return mOriginalContentView;
  }

  public void animateToPosition(LatLng latLong) {
    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLong));
  }

  public void moveToPosition(LatLng latLong) {
    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLong));
  }

  @Override
  public void onStart() {
    super.onStart();
    WifiPass.setUIVisible(true);
    // ABS graphic stuff. We will set a wheel as long a we are not ready with the navigation
    // interface
    MapFragmentCreationListener mListener = (MapFragmentCreationListener) getActivity();
    // The cast throws ClassCastException for an activity that does not implement the listener; a
    // null activity passes through and is skipped.
    if (mListener != null) {
      refreshMenuItem = mListener.onCreateMapFragment();
    }

    // the loading message is shown only the first time
    if (FIRST_TIME.compareAndSet(true, false)) {
      ToastControl.makeText(getActivity(), getString(R.string.loading_map), Style.INFO, 0);
    }
    repositionWhenLocationUpdated = true;
    if (mMap != null) {
      handler.removeCallbacks(timer);
      handler.post(timer);
    }
    if (zoomChecker != null) {
      handler.removeCallbacks(zoomChecker);
      handler.post(zoomChecker);
    }
    populateNetworksInThread();
  }

  @Override
  public void onStop() {
    Crouton.cancelAllCroutons();
    WifiPass.setUIVisible(false);
    // The location timer sees this on its next run and stops.
    repositionWhenLocationUpdated = false;
    if (zoomChecker != null) {
      handler.removeCallbacks(zoomChecker);
    }
    super.onStop();
  }

  @Override
  public void onPause() {
    PopulateMapInThread task = lastTask;
    // A running download is stopped when the fragment pauses.
    if (task != null && !task.itWasFinished()) {
      task.finish();
    }
    super.onPause();
  }

  private void hideLoadingWheel() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
  }

  private void showLoadingWheel() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.loading_wheel);
    }
  }

  /**
   * Ensure that the map is populated starting real request to the server in a separated thread.
   * Please take to account we don't look at the current GPS position or network (that is the
   * reason this method does not have a boolean as a return value). So, if you need the GPS or
   * network to be discovered, you should use repositionWhenLocationUpdated = true before of
   * calling this method It is assumed this method is called only from the main thread.
   */
  public void populateNetworksInThread() {
    // This check only logs; the method carries on in any case.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      LogWifiPass.error(this,
          "This function populateNetworksInThread must be called in main thread");
    }

    PopulateMapInThread oldTask = lastTask;
    // Only the newest download runs: an unfinished one is stopped before its replacement starts.
    if (oldTask != null && !oldTask.itWasFinished()) {
      // cancel last task in execution before to create a new one
      LogWifiPass.debug(this, "there is already a map download in progress. Interrupting it...");
      oldTask.finish();
    }
    PopulateMapInThread newTask = new PopulateMapInThread();
    lastTask = newTask;
    LogWifiPass.debug(this, "starting new networks download...");
    // Corners are read here, on the main thread, because the download thread must not query the
    // map.
    mapCorners = helperMap.getMapCorners(mMap);
    newTask.start();
  }

  /**
   * This inner class is in charge of finding and showing the networks on the current map. There are
   * a lot of synchronized stuff to ensure the thread stops as fast as possible. The code has been
   * complicated to ensure we show networks on the map in a way which is visually attractive. We
   * tried to test for the worst-case, in order to guarantee the thread can be stopped quickly
   * without leaving things in a pieces.
   * 
   */
  private class PopulateMapInThread implements Runnable {

    /**
     * Set by finish or at the end of run. Once true, start does nothing and the marker loop stops.
     */
    private final AtomicBoolean end = new AtomicBoolean(false);

    private final Thread thread;

    public PopulateMapInThread() {
      // we will hold a reference for the thread we are going to use
      thread = new Thread(this);
    }

    public void finish() {
      // we ask the thread to be terminated
      end.set(true);
      // The interrupt wakes the thread if it is blocked in POPULATE_LOCK.acquire.
      thread.interrupt();
    }

    @Override
    public void run() {
      try {
        POPULATE_LOCK.acquire();
        try {
          final SherlockFragmentActivity activity = getSherlockActivity();
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showLoadingWheel();
              }
            });
            String msg = "Error when getting open networks";
            try {
              // max_results goes to the server and is also the cap on each marker list in the
              // overlay set.
              final int maxResults = Integer.valueOf(activity
                  .getString(R.string.zg_api_get_networks_max_results));
              String jsonListOfNetworks = HttpHelper.makeAnHttpCallToString(
                  activity.getString(R.string.zg_api_get_networks), HttpMethod.GET,
                  Integer.valueOf(activity.getString(R.string.conn_timeout_millis_map)),
                  Integer.valueOf(activity.getString(R.string.socket_timeout_millis_map)),
                  Integer.valueOf(activity.getString(R.string.max_attempts_map)),
                  new PairParam[] {
                      new PairParam("upper_right_lat", String.valueOf(mapCorners.first.first)),
                      new PairParam("upper_right_lon", String.valueOf(mapCorners.first.second)),
                      new PairParam("lower_left_lat", String.valueOf(mapCorners.second.first)),
                      new PairParam("lower_left_lon", String.valueOf(mapCorners.second.second)),
                      new PairParam("max_results", String.valueOf(maxResults)),
                      new PairParam("type", "OPEN"),
                      new PairParam("ts", String.valueOf(System.currentTimeMillis())) });
              NetworkResultBean networkResultBean = new Gson().fromJson(jsonListOfNetworks,
                  NetworkResultBean.class);
              // hit to server maximum to networks that it can do in a reasonable time in a
              // server-mobile response
              final boolean tooManyNetworks = networkResultBean.getNumber_of_networks()
                  .intValue() == SERVER_MAX_NETWORKS;
              if (networkResultBean.getNetworks() == null || tooManyNetworks) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ToastControl.makeText(getActivity(), getString(R.string.too_many_networks,
                        SERVER_MAX_NETWORKS), Style.INFO, 0);
                  }
                });
              }
              final MapOverlaySet overlaySet = networksOverlaySet;
              if (networkResultBean.getNetworks() != null && overlaySet != null) {
                final Network[] networks = networkResultBean.getNetworks();
                if (networks != null && networks.length > 0) {
                  // The total animation time is spread across the networks: 500 ms over 50
                  // networks gives 10 ms each, while 1000 networks give 0, raised to 5 ms below.
                  int scaledSleepTime = MILLIS_TOTAL_TO_SHOW_NETWORKS / networks.length;
                  // We clear the graphic map if any existing marker before to put them in
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      // Old markers are cleared once before the new ones are added.
                      overlaySet.removeAllClusters();
                    }
                  });
                  // end is checked for each network, so finish stops drawing within one sleep.
                  for (int i = 0; i < networks.length && !end.get(); i++) {
                    final Network network = networks[i];
                    LatLng point = new LatLng(network.getLat().floatValue(), network.getLon()
                        .floatValue());
                    final MarkerOptions netWorkPin = new MarkerOptions().position(point);
                    // from here on we all operations should be performed on the UI
                    // thread
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        // A count above 1 is a cluster icon; a single network is titled by its
                        // SSID, or by its MAC when the SSID is null or empty.
                        if (network.getCount().intValue() > 1) {
                          // this is a cluster
                          overlaySet.addMarkerCluster(maxResults, netWorkPin, network.getCount());
                        } else {
                          // else is a network, we put a flag
                          overlaySet
                              .addMarker(
                                  maxResults, netWorkPin, network.getSsid() != null
                                      && !"".equals(network.getSsid()) ? network.getSsid() : network
                                      .getMac());
                        }
                      }
                    });
                    // Sleep at least 5 ms per marker, so 1000 networks take about 5 s rather than
                    // 500 ms.
                    Sleeper.sleep(Math.max(5, scaledSleepTime));
                  }
                }
              }
            } catch (ConnectionException e) {
              // Every failure from the request to the parsing ends here and is only logged;
              // connection failures as warnings, the rest as errors.
              LogWifiPass.warn(this, msg, e);
            } catch (JsonSyntaxException e) {
              LogWifiPass.error(this, msg, e);
            } catch (JsonParseException e) {
              LogWifiPass.error(this, msg, e);
            } catch (Exception e) {
              LogWifiPass.error(this, msg, e);
            }

            // A stopped task leaves the wheel alone, since a newer task has shown it and hides it
            // when done.
            if (!end.get()) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  hideLoadingWheel();
                }
              });
            }
            // Marks the task done, so pause and the next populate call do not stop it again.
            end.set(true);
          }
        } finally {
          // The permit is released on every path out, exceptions included, so the next thread can
          // proceed.
          POPULATE_LOCK.release();
        }
      } catch (InterruptedException e) {
        // let me out discretely
      }
    }

    public boolean itWasFinished() {
      return end.get();
    }

    public void start() {
      // A finished task is never started, so its thread is never started a second time.
      if (!end.get()) {
        thread.start();
      }
    }
  }
}
