/*
 * Shows a map of open networks around the visible area, fetched from a server and drawn as pins
 * over the user's position. Touch release, zoom changes, the refresh item, onStart and onResume
 * all lead to populateNetworksInThread, which signals any running download to stop and starts a
 * fresh background thread. That thread reads the map corners, calls the HTTP API, parses the JSON
 * with Gson, and hands each pin to the UI thread spread over about half a second. Shared state is
 * lastTask, the fetchCancelledOnPause flag set in onPause and consumed in onResume, and
 * zoomChecker, which reposts itself every second on the main-thread handler.
 */
package net.miridor.miridorCheckin.ui.mapv1;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.google.gson.Gson;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.server.from.Network;
import net.miridor.miridorCheckin.data.bean.server.from.NetworkResultBean;
import net.miridor.miridorCheckin.io.http.HttpHelper;
import net.miridor.miridorCheckin.io.http.HttpMethod;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.ui.mapv1.maphack.ActivityHostFragment;
import net.miridor.miridorCheckin.ui.mapv2.NativeSettingsLocalizationDialog;
import net.miridor.miridorCheckin.util.Sleeper;
import net.miridor.miridorCheckin.util.ToastControl;

public class MapFragmentV1 extends ActivityHostFragment {

	/**
	 * Total time over which pins are added one by one: 50 networks give 500 / 50 = 10 ms per pin.
	 */
	private static final int MILLIS_TOTAL_TO_SHOW_NETWORKS = 500;

	private static final int ZOOM_CHECKING_DELAY_MS = 1000;

	/**
	 * Static, so it is shared by every instance in the process and the loading toast appears only
	 * on the first onStart.
	 */
	private static final AtomicBoolean FIRST_TIME = new AtomicBoolean(true);

	private MyCustomLocationOverlay myPositionOverlay;

	private CustomMapView mapView;

	private MenuItem refreshMenuItem;

	private MapOverlaySet networksOverlaySet;

	private final Handler handler = new Handler();

	private Runnable zoomChecker;

	private PopulateMapInThread lastTask;

	private boolean fetchCancelledOnPause;

	/**
	 * Starts at FIRST_ZOOM, so the first zoomChecker run fetches only if the map's zoom already
	 * differs from it.
	 */
	private int oldZoomLevel = CustomMapView.FIRST_ZOOM;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final NativeSettingsLocalizationDialog nativeSettingsLocalizationDialog = new NativeSettingsLocalizationDialog();
		nativeSettingsLocalizationDialog.checkIfWeCanRunLocalization(getSherlockActivity());

		mapView = (CustomMapView) getHostedActivity().findViewById(R.id.map);
		Resources res = getResources();

		// only add the overlays once
		if (mapView.getOverlays().size() == 0) {
			networksOverlaySet = new MapOverlaySet(res.getDrawable(R.drawable.pin), MapOverlayAnchorPosition.CENTER_BOTTOM);
			myPositionOverlay = new MyCustomLocationOverlay(this, mapView);

			mapView.getOverlays().add(myPositionOverlay);
			mapView.getOverlays().add(networksOverlaySet);
		}

		mapView.setTouchListener(new TouchListener() {

			@Override
			public void onTouch(MotionEvent event) {
				// Releasing a touch fetches networks for the newly visible area, while pressing
				// turns off animation on the position overlay.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					populateNetworksInThread();
				} else
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						myPositionOverlay.setAnimate(false);
					}
			}
		});

		zoomChecker = new Runnable() {

			@Override
			public void run() {
				int newZoomLevel = mapView.getZoomLevel();
				if (oldZoomLevel != newZoomLevel) {
					oldZoomLevel = newZoomLevel;
					populateNetworksInThread();
				}

				// Removing before posting keeps at most one pending zoomChecker, since run() is
				// also called directly here and in onResume, and each direct call would otherwise
				// start another one-second loop.
				handler.removeCallbacks(zoomChecker);
				handler.postDelayed(zoomChecker, ZOOM_CHECKING_DELAY_MS);
			}
		};

		zoomChecker.run();

	}

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return MapActivity.class;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Existing refresh and my_position items are removed before inflating so repeated calls do
		// not add duplicates.
		MenuItem item = menu.findItem(R.id.refresh);
		if (item != null) {
			menu.removeItem(item.getItemId());
		}

		item = menu.findItem(R.id.my_position);
		if (item != null) {
			menu.removeItem(item.getItemId());
		}

		inflater.inflate(R.menu.map, menu);

		// Kept for the loading wheel and null until the menu is created, which is why both wheel
		// helpers check for null.
		refreshMenuItem = menu.findItem(R.id.refresh);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.my_position) {
			// enable my location
			myPositionOverlay.enableMyLocation();
			myPositionOverlay.setAnimate(true);
			// Resetting the zoom lets zoomChecker notice a change on its next tick and fetch again
			// if the previous zoom was different.
			mapView.getController().setZoom(CustomMapView.FIRST_ZOOM);
			handled = true;
		} else
			if (item.getItemId() == R.id.refresh) {
				// this could make simultaneous threads, so we must follow the validation of
				// PopulateMapInThread to avoid that
				populateNetworksInThread();
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}

		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();

		WifiPass.setUIVisible(true);

		// compareAndSet lets exactly one caller see true, flipping the flag so later starts skip
		// the toast.
		if (FIRST_TIME.compareAndSet(true, false)) {
			ToastControl.makeText(getHostedActivity(), getString(R.string.loading_map), Style.INFO, 0);
		}

		myPositionOverlay.enableMyLocation();
		myPositionOverlay.setAnimate(true);

		// Cleared because this start already fetches, so the following onResume does not start a
		// second download.
		fetchCancelledOnPause = false;
		populateNetworksInThread();
	}

	@Override
	public void onResume() {
		super.onResume();
		zoomChecker.run();
		if (fetchCancelledOnPause) {
			fetchCancelledOnPause = false;
			populateNetworksInThread();
		}
	}

	@Override
	public void onStop() {
		WifiPass.setUIVisible(false);
		myPositionOverlay.disableMyLocation();
		super.onStop();
	}

	@Override
	public void onPause() {
		// A running task is stopped and remembered as cancelled so onResume can restart the
		// download.
		PopulateMapInThread task = lastTask;
		if (task != null && !task.itWasFinished()) {
			task.finish();
			fetchCancelledOnPause = true;
		}
		// Ends the zoom polling loop; onResume starts it again.
		handler.removeCallbacks(zoomChecker);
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

	private class PopulateMapInThread implements Runnable {

		/**
		 * Set by finish() from other threads and read by the pin loop; run() also sets it at the
		 * end so itWasFinished reports true.
		 */
		private final AtomicBoolean end = new AtomicBoolean(false);
		/**
		 * Each task owns one thread and is started at most once.
		 */
		private final Thread thread = new Thread(this);

		public void finish() {
			end.set(true);
		}

		@Override
		public void run() {
			final SherlockFragmentActivity activity = getSherlockActivity();

			// With no attached activity nothing runs and end stays false until a later
			// populateNetworksInThread call finishes this task.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoadingWheel();
					}
				});

				try {
					final Pair<Pair<Double, Double>, Pair<Double, Double>> mapCornerPair = mapView.getMapCorners();

					// The limit comes from a string resource and is also passed to addOverlay and
					// to the too-many-networks message.
					final Integer maxResults = Integer.valueOf(activity.getString(R.string.zg_api_get_networks_max_results));

					// The ts parameter carries the current time, so each request's query differs.
					String result = HttpHelper.makeAnHttpCallToString(activity.getString(R.string.zg_api_get_networks), HttpMethod.GET,
					        Integer.valueOf(activity.getString(R.string.conn_timeout_millis_map)), Integer.valueOf(activity
					                .getString(R.string.socket_timeout_millis_map)), Integer.valueOf(activity
					                .getString(R.string.max_attempts_map)), new PairParam("upper_right_lat", String
					                .valueOf(mapCornerPair.first.first)), new PairParam("upper_right_lon", String
					                .valueOf(mapCornerPair.first.second)), new PairParam("lower_left_lat", String
					                .valueOf(mapCornerPair.second.first)), new PairParam("lower_left_lon", String
					                .valueOf(mapCornerPair.second.second)), new PairParam("max_results", String
					                .valueOf(maxResults)),
					        new PairParam("type", "OPEN"), new PairParam("ts", String.valueOf(System.currentTimeMillis())));

					NetworkResultBean networkResultBean = new Gson().fromJson(result, NetworkResultBean.class);

					// A null network array is shown to the user as the too_many_networks message
					// formatted with maxResults.
					if (networkResultBean.getNetworks() == null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mapView.postInvalidate();
								ToastControl.makeText(getHostedActivity(),
								        getString(R.string.too_many_networks, maxResults), Style.INFO, 0);
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mapView.postInvalidate();
							}
						});

						Network[] networks = networkResultBean.getNetworks();

						// An empty array adds no pins and skips the division below.
						if (networks != null && networks.length > 0) {
							// we will show up all it in MILLIS_TOTAL_TO_SHOW_NETWORKS milliseconds
							int millisPerNetwork = MILLIS_TOTAL_TO_SHOW_NETWORKS / networks.length;

							// Checking end on each pass stops this task once a newer one or
							// onPause calls finish(); pins already added stay on the map.
							for (int i = 0; i < networks.length && !end.get(); i++) {
								Network network = networks[i];

								// GeoPoint takes integer microdegrees: latitude 40.5 becomes
								// 40500000.
								final GeoPoint point =
								        new GeoPoint((int) (network.getLat() * 1E6F), (int) (network.getLon() * 1E6F));

								final OverlayItem networkPin = new OverlayItem(point, network.getSsid(), String.valueOf(network
								        .getRating()));

								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										networksOverlaySet.addOverlay(maxResults, networkPin);
										mapView.postInvalidate();
									}
								});

								// With 200 networks, 500 / 200 = 2 ms is raised to 5 ms, so the
								// pins take 1 second in total.
								Sleeper.sleep(Math.max(5, millisPerNetwork));
							}
						}
					}
				} catch (Exception e) {
					// Any failure, from number parsing to HTTP or JSON errors, is logged and shown
					// as the invalid-internet message, then falls through to the cleanup below.
					final String message = "Error when getting open networks";
					LogWifiPass.error(this, message, e);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastControl.makeText(getHostedActivity(),
							        getString(R.string.dialog_right_password_invalid_internet_title), Style.INFO, 0);
						}
					});

				}

				// Only a task that was not stopped hides the wheel, so a stopped task does not
				// hide the wheel that the task replacing it has shown.
				if (!end.get()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mapView.postInvalidate();
							hideLoadingWheel();
						}
					});
				}

				// Marks the task done so populateNetworksInThread and onPause no longer try to
				// stop it.
				end.set(true);
			}
		}

		public boolean itWasFinished() {
			return end.get();
		}

		public void start() {
			// A task finished before starting never launches its thread.
			if (!end.get()) {
				thread.start();
			}
		}
	}

	/**
	 * The older task is only signalled, not joined, so both threads can run briefly until the old
	 * one next checks its flag.
	 */
	public void populateNetworksInThread() {
		PopulateMapInThread task = lastTask;
		if (task != null && !task.itWasFinished()) {
			LogWifiPass.debug(this, "there is already a map download in progress. Interrupting it...");
			task.finish();
		}

		task = new PopulateMapInThread();
		lastTask = task;
		LogWifiPass.debug(this, "starting new networks download...");
		task.start();
	}

	public void populateNetworksInTheFuture() {
		// A one-off fetch after the same one-second delay the zoom polling uses.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				populateNetworksInThread();
			}
		}, ZOOM_CHECKING_DELAY_MS /* just for a little delay */);
	}
}
