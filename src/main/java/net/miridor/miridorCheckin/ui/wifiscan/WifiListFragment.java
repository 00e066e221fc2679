/*
 * Shows nearby Wi-Fi access points as a list, runs repeated scan-and-test cycles on the shared
 * WifiEngine, and keeps a header line and an empty-state body in step with the current connection.
 * onStart shows the system's last cached scan and then starts a cycle. The engine's results arrive
 * through the WifiTestCycleResultCallback methods: finishedScan rebuilds the adapter, the
 * single-test methods mark items as testing or tested, and finishedCycle updates the header and
 * schedules the next scan through makeScanLater. A broadcast receiver registered between onStart
 * and onStop updates the connected mark of list items as the system's Wi-Fi state changes. Most
 * view updates are posted with runOnUiThread and look their views up from the activity each time,
 * so they do nothing once the fragment has no activity.
 */
package net.miridor.miridorCheckin.ui.wifiscan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.drabeza.wifienginev49.Connector;
import com.drabeza.wifienginev49.CycleResultCallback;
import com.drabeza.wifienginev49.InternetState;
import com.drabeza.wifienginev49.NetworkState;
import com.drabeza.wifienginev49.PasswordState;
import com.drabeza.wifienginev49.WifiEngine;
import com.drabeza.wifienginev49.WifiTestCycleResultCallback;
import com.drabeza.wifienginev49.WifiUtilities;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.CommonCycleCallback;
import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.common.WifiCharacteristics;
import net.miridor.miridorCheckin.data.bean.common.WifiConnectionState;
import net.miridor.miridorCheckin.data.bean.common.WifiQuality;
import net.miridor.miridorCheckin.data.bean.common.WifiSecurity;
import net.miridor.miridorCheckin.data.bean.common.WifiStateInCloud;
import net.miridor.miridorCheckin.data.bean.local.networks.Network;
import net.miridor.miridorCheckin.data.bean.ui.WifiListItem;
import net.miridor.miridorCheckin.data.bean.ui.WifiListItemSignalComparator;
import net.miridor.miridorCheckin.data.handling.WifiPassLocalData;
import net.miridor.miridorCheckin.io.sql.DBException;
import net.miridor.miridorCheckin.ui.HolderActivity;
import net.miridor.miridorCheckin.util.FontUtils;
import net.miridor.miridorCheckin.util.Sleeper;
import net.miridor.miridorCheckin.util.ToastControl;

/**
 * Acts both as the visible list and as the result callback for scan cycles, passing itself into
 * each cycle inside a CommonCycleCallback.
 */
public class WifiListFragment extends SherlockFragment implements WifiTestCycleResultCallback {
    /**
     * Number of buckets asked of WifiManager.calculateSignalLevel. The returned bucket, from 0 to
     * 39, is divided by this value to give a fraction below 1, so bucket 30 becomes 0.75.
     */
    private static final float MAX_LEVEL = 40f;
    /**
     * Shared by all instances in the process. Only the first onStart that has an activity passes
     * true to startScan, which asks the cycle to disconnect first; every later start, including
     * one in a new fragment, passes false.
     */
    private static final AtomicBoolean FIRST_TIME = new AtomicBoolean(true);
    /**
     * Fragment returned by getInstance. It is set in onCreate and cleared in onDestroy only by the
     * fragment that holds it, so it can be null between fragments.
     */
    private static WifiListFragment instance;
    /**
     * showConnectionDialog sets this when it opens a dialog, and connectionDialogIsHidden resets
     * it. While it is true, further requests open nothing, so repeated taps cannot stack dialogs.
     */
    private static AtomicBoolean CONNECTION_DIALOG_SHOWN = new AtomicBoolean(false);
    /**
     * Runs makeScanLater on the looper of the thread that creates the fragment. Every post is
     * preceded by removeCallbacks, so at most one delayed scan is ever queued.
     */
    private final Handler handler = new Handler();
    /**
     * True when onCreate received a saved state written by onSaveInstanceState, meaning the
     * fragment is being restored rather than created fresh.
     */
    private boolean recreation;
    /**
     * True between onStart and onStop. It is volatile because makeScanLater reads it and may still
     * fire from the handler after the fragment has stopped.
     */
    private volatile boolean started;
    /**
     * Created in onViewCreated, registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver networkStateChangeReceiver;
    /**
     * Refresh action item from the last inflated menu. It is null until onCreateOptionsMenu runs,
     * and until then both loading-wheel methods do nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Delayed rescan posted by finishedCycle. It scans only while started and never forces a
     * disconnect.
     */
    private final Runnable makeScanLater = new Runnable() {
        @Override
        public void run() {
            if (started) {
                LogWifiPass.debug(this, "Will scan...");
                startScan(false);
            }
        }
    };

    /**
     * Delay before the next scan when a cycle ends without a Wi-Fi connection.
     */
    private static final int INTERVAL_SCAN_MS = 8000;
    /**
     * Delay before retrying when the engine reports that a cycle is already running or was
     * manually stopped.
     */
    private static final int TRY_AGAIN_MS = 1000;
    /**
     * Latest scan results keyed by BSSID and handed to each ConnectionDialog. finishedScan
     * replaces the whole Bundle after every non-empty scan; it stays empty until the first one.
     */
    private transient Bundle scanResultByMac = new Bundle();

    /**
     * Marks the saved state so that onCreate can tell a restored fragment from a new one.
     */
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("recreation", true);
    }

    @Override
    public void onCreate(Bundle activityCreated) {
        super.onCreate(activityCreated);
        // Lets this fragment add the refresh and hidden-network items to the action bar.
        setHasOptionsMenu(true);
        // A fresh creation takes over the static instance; a restored one does so only when it stays.
        if ((activityCreated != null) && activityCreated.getBoolean("recreation")) {
            recreation = true;
        } else {
            instance = this;
        }

        // On small and normal screens a restored fragment removes itself and never becomes the
        // instance; on larger screens it takes the instance over. With the platform constants, a
        // normal screen (2) passes the size <= 2 test and is removed, while a large screen (3)
        // keeps the fragment.
        SherlockFragmentActivity activity = getSherlockActivity();
        if (recreation && activity != null &&
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // commit only schedules the removal, so lifecycle calls can still reach this fragment
            // until the transaction executes.
            activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
        } else if (recreation) {
            instance = this;
        }
    }

    @Override
    public void onDestroy() {
        // This is cleared only when this fragment is the one stored.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Removes any refresh and hidden-network items left by an earlier inflation before the
        // wifi menu is inflated, so rebuilding the menu does not add them twice.
        MenuItem refresh = menu.findItem(R.id.refresh);
        if (refresh != null) {
            menu.removeItem(refresh.getItemId());
        }
        MenuItem hiddenSsidMenu = menu.findItem(R.id.menu_hidden);
        if (hiddenSsidMenu != null) {
            menu.removeItem(hiddenSsidMenu.getItemId());
        }

        inflater.inflate(R.menu.wifi, menu);
        // Kept for showLoadingWheel and hideLoadingWheel, which swap this item's view for a
        // spinner while scanning.
        refreshMenuItem = menu.findItem(R.id.refresh);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wifi_list, container, false);
    }

    /**
     * Returns true for the two items handled here and false for any other item, so the activity or
     * other fragments can handle those.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.refresh) {
            FlurryAgent.logEvent("REFRESH_WIFI_LIST");
            try {
                // A manual refresh first clears the local blacklist, which finishedScan reads to
                // mark open networks as tested without internet. A database failure is only
                // logged, and the refresh goes on.
                WifiPass.getInstance().getLocalData().getBlacklist().clear();
            } catch (DBException e) {
                LogWifiPass.error(this, e);
            }
            // Drops any pending delayed scan, then scans at once and asks the cycle to disconnect
            // first if connected.
            handler.removeCallbacks(makeScanLater);
            startScan(true);
            consumed = true;
        } else if (item.getItemId() == R.id.menu_hidden) {
            // The dialog can only send the user to the system Wi-Fi settings. Without an activity
            // no dialog appears, but the item still counts as handled.
            final SherlockFragmentActivity activity = getSherlockActivity();

            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.hidden_ssid_dialog_title)
                        .setMessage(R.string.hidden_ssid_dialog_body)
                        .setCancelable(true)
                        .setPositiveButton(R.string.hidden_ssid_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                FlurryAgent.logEvent("OPEN_ANDROID_WIFI_SETTINGS");
                                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            consumed = true;
        }

        return consumed;
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reacts only to NETWORK_STATE_CHANGED_ACTION. A connected state that carries WifiInfo
        // marks the matching items connected; any other state clears the connected mark on every
        // item.
        networkStateChangeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ((intent != null) && (intent.getAction() != null)) {
                    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                        WifiInfo connectionInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (WifiUtilities.isConnected(networkInfo) && (connectionInfo != null)) {
                            updateConnectedStatusOfNetwork(connectionInfo.getBSSID(), WifiUtilities.filterSsid(connectionInfo));
                        } else {
                            updateConnectedStatusOfNetwork(null, null);
                            // While the engine's Connector is still connecting, the header is left
                            // as it is, so a disconnect during a connection attempt does not
                            // switch it to the not-connected message.
                            if (!Connector.isConnecting()) {
                                updateHeaderBasedOnCurrentConnection();
                            }
                        }
                    }
                }
            }
        };

        final ListView listView = (ListView) view.findViewById(R.id.wifi_list);
        // A cache color hint of 0 keeps the list background transparent while scrolling.
        listView.setCacheColorHint(0);
        listView.setSmoothScrollbarEnabled(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setFadingEdgeLength(getResources().getInteger(R.integer.fading_edge_length));

        // Over-scroll mode exists only from API level 9 onward, so older releases skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                // Tapping a row opens the connection dialog with that network's name, BSSID and
                // security. The dialog receives the full scan results through scanResultByMac.
                WifiListItem clickedItem = (WifiListItem) listView.getItemAtPosition(position);
                if (clickedItem != null) {
                    showConnectionDialog(clickedItem.getCharacteristics().getNetworkName(),
                            clickedItem.getCharacteristics().getMac(),
                            clickedItem.getCharacteristics().getWifiSecurity());
                }
            }
        });

        // Starts in the scanning state. changeHeaderMessage still hides the header while the list
        // has no adapter or no items.
        changeHeaderMessage(R.string.header_scanning_wifi, null);
    }

    /**
     * Package-level hook that lets showConnectionDialog open a dialog again after the current
     * connection dialog has gone away.
     */
    static void connectionDialogIsHidden() {
        CONNECTION_DIALOG_SHOWN.set(false);
    }

    private void showConnectionDialog(String networkName, String mac, WifiSecurity security) {
        // compareAndSet lets exactly one caller through until the flag is reset, so a second tap
        // while a dialog is open is ignored.
        if (CONNECTION_DIALOG_SHOWN.compareAndSet(false, true)) {
            ConnectionDialog connectionDialog = new ConnectionDialog();
            Bundle wifiCharacteristics = new Bundle();
            wifiCharacteristics.putString("networkName", networkName);
            wifiCharacteristics.putString("mac", mac);
            wifiCharacteristics.putSerializable("wifiSecurity", security);
            // The dialog gets the Bundle currently held in scanResultByMac. A later scan stores a
            // new Bundle and does not change this one.
            connectionDialog.setData(scanResultByMac, wifiCharacteristics);
            connectionDialog.show(getFragmentManager(), "ConnectionDialog");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set first so that makeScanLater is allowed to scan again once the fragment is visible.
        started = true;
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            LogWifiPass.debug(this, "onStart() of WifiScan Fragment");
            // Periodic alarms are cancelled while the list is on screen, and onStop sets them up
            // again.
            WifiPass.getInstance().cancelAlarms(activity);
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registered here and unregistered in onStop, so connection changes are followed only
            // while the fragment is started.
            activity.registerReceiver(networkStateChangeReceiver, filter);
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            // The system's cached results from its last scan are shown right away, before the new
            // scan below finishes. A null list skips this step.
            List<ScanResult> lastScan = wifiManager.getScanResults();
            if (lastScan != null) {
                finishedScan(lastScan);
            }

            // getAndSet ensures that only the first start in the process disconnects before
            // scanning.
            startScan(FIRST_TIME.getAndSet(false));
       }
    }

    @Override
    public void onStop() {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            // Hands periodic work back to the alarms once the list is no longer visible.
            WifiPass.getInstance().setupAlarms(activity);
            try {
                activity.unregisterReceiver(networkStateChangeReceiver);
            } catch (Exception e) {
            }
        }
        Crouton.cancelAllCroutons();
        // Clearing started stops a queued makeScanLater from scanning, and the engine's running
        // scan is stopped as well.
        started = false;
        WifiEngine.stopLastScan();
        super.onStop();
    }

    /**
     * Shows the rating dialog when the user has not rated yet and more time than the
     * min_interval_to_ask_rate_again resource has passed since the last refusal. It returns true
     * whenever the user has not rated, whether or not the dialog was shown.
     */
    private boolean rateOnGooglePlay() {
        final SherlockFragmentActivity activity = getSherlockActivity();
        boolean shouldAsk;

        if (activity == null) {
            shouldAsk = false;
        } else {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean alreadyRated = sharedPref.getBoolean("already_rated", false);
            // Defaults to 0 when no refusal has been recorded, so the interval test passes and the
            // first call asks.
            final long lastAsk = sharedPref.getLong("last_ask_rate", 0L);
            final long now = System.currentTimeMillis();

            if (!alreadyRated && ((now - lastAsk) > activity.getResources().getInteger(R.integer.min_interval_to_ask_rate_again))) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.rate_title)
                                .setMessage(R.string.rate_message)
                                .setCancelable(true)
                                .setPositiveButton(R.string.dialog_rate_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent goToMarket = new Intent();
                                        Uri uri = Uri.parse(getString(R.string.android_market));
                                        goToMarket.setData(uri);
                                        goToMarket.setAction(Intent.ACTION_VIEW);
                                        activity.startActivity(goToMarket);
                                        // Once set, already_rated stops every later prompt.
                                        sharedPref.edit().putBoolean("already_rated", true).commit();
                                    }
                                })
                                .setNegativeButton(R.string.dialog_rate_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only an explicit No records the time. Cancelling the
                                        // dialog leaves last_ask_rate unchanged, so the dialog can
                                        // appear again on the next successful cycle.
                                        sharedPref.edit().putLong("last_ask_rate", now).commit();
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            }

            shouldAsk = !alreadyRated;
        }
        return shouldAsk;
    }

    /**
     * Shows the refresh spinner and switches the header and body to the scanning state. It then
     * starts a test cycle on the shared engine with the local data and a CommonCycleCallback that
     * wraps this fragment.
     */
    private void startScan(final boolean disconnectFirstIfConnected) {
        LogWifiPass.debug(this, "Starting scan...");
        showLoadingWheel();
        WifiEngine wifiEngine = WifiPass.getInstance().getWifiEngine();
        final SherlockFragmentActivity activity = this.getSherlockActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingWheel();
                    changeHeaderMessage(R.string.header_scanning_wifi, null);

                    changeTextOnBody(R.string.scanning_wifi, true, null);
                }
            });
        }
        wifiEngine.makeWifiTestCycle(WifiPass.getInstance().getLocalData(),
                true, false, disconnectFirstIfConnected,
                false, true, false, new CommonCycleCallback(this, null));
    }

    /**
     * Sets the empty-state text and its touch listener, then shows either that text or the list
     * depending on whether the adapter has items, and finally toggles the body spinner. It does
     * nothing when the list view is missing or holds an adapter of another type.
     */
    private void changeTextOnBody(final int message, final boolean loadingWheel, final View.OnTouchListener listener) {
        final SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView listView = (ListView) activity.findViewById(R.id.wifi_list);
                    if (listView != null) {
                        ListAdapter currentAdapter = listView.getAdapter();

                        if ((currentAdapter == null) || (currentAdapter instanceof WifiItemsAdapter)) {
                            View emptyTextLayout = activity.findViewById(R.id.text_when_empty_layout);
                            TextView emptyTextView = (TextView) activity.findViewById(R.id.text_when_empty_text);
                            emptyTextView.setText(message);
                            // A null listener removes any touch handler left by an earlier state,
                            // such as the retry handler or the Wi-Fi-on handler.
                            emptyTextLayout.setOnTouchListener(listener);

                            /* Choose what will be shown: text on body or wifi list */
                            final WifiItemsAdapter wifiItemsAdapter = (WifiItemsAdapter) currentAdapter;
                            // When there are no items the header is hidden too, because the body
                            // text takes the list's place.
                            if ((wifiItemsAdapter == null) || (wifiItemsAdapter.isEmpty())) {
                                emptyTextLayout.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                                hideHeaderMessage();
                            } else {
                                emptyTextLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }

                            /* Choose if will show a spinner */
                            final ProgressBar loadingWheelView = (ProgressBar) activity.findViewById(R.id.loading_wheel);
                            if (loadingWheel) {
                                loadingWheelView.setVisibility(View.VISIBLE);
                            } else {
                                loadingWheelView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the fragment stored by onCreate, or null when no fragment holds the instance.
     */
    public static WifiListFragment getInstance() {
        return instance;
    }

    /**
     * Chooses the header from the system's current connection. When not connected, it shows a
     * message whose tap jumps to the map tab; a BSSID found among the locally stored networks gets
     * the free-zone message; any other connection gets an upload prompt. When connected, it also
     * refreshes the connected marks in the list.
     */
    public void updateHeaderBasedOnCurrentConnection() {
        final SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();

            if (!WifiUtilities.isConnected(connectionInfo)) {
                changeHeaderMessage(R.string.header_no_free_zone_found, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HolderActivity holderActivity = (HolderActivity) activity;
                        ActionBar actionBar = activity.getSupportActionBar();
                        // The map tab is selected only when there is an action bar and the
                        // layout is not for a tablet.
                        if ((actionBar != null) && (!holderActivity.isTablet())) {
                            actionBar.setSelectedNavigationItem(HolderActivity.TAB_MAP_INDEX);
                        }
                    }
                });
            } else {
                Network network = WifiPass.getInstance().getLocalData().getNetworks().getNetwork(connectionInfo.getBSSID());
                // A connected BSSID counts as a free zone when it is found in the local network
                // store.
                boolean isOpenFreeZone = (network != null);
                if (isOpenFreeZone) {
                    changeHeaderMessage(R.string.header_connected_free_zone, null);
                } else {
                    // The upload-cloud image and the text share one listener, which opens the
                    // connection dialog for the current network marked as secured.
                    changeHeaderMessage(R.string.header_connected_not_free_zone, R.drawable.icon_upload_cloud,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showConnectionDialog(WifiUtilities.filterSsid(connectionInfo), connectionInfo.getBSSID(), WifiSecurity.SECURED);
                                }
                            });
                }
                updateConnectedStatusOfNetwork(connectionInfo.getBSSID(), WifiUtilities.filterSsid(connectionInfo));
            }
        }
    }

    /**
     * Update in real time the listView
     *
     * @param connectedNetworkBssid BSSID of the connected network, or null if not connected
     * @param connectedNetworkSsid SSID of the connected network, or null if not connected
     */
    private void updateConnectedStatusOfNetwork(String connectedNetworkBssid, final String connectedNetworkSsid) {
        LogWifiPass.debug(this, String.format("Change connected on: %s", connectedNetworkBssid));
        final SherlockFragmentActivity activity = this.getSherlockActivity();
        final List<WifiListItem> wifiListItems;
        final Network connectedNetwork;
        // The stored network for this BSSID supplies the cloud state copied onto connected items.
        // When the SSID is null no item is marked, so this lookup result goes unused.
        connectedNetwork = WifiPass.getInstance().getLocalData().getNetworks().getNetwork(connectedNetworkBssid);

        if (activity != null) {
            final ListView listView = (ListView) activity.findViewById(R.id.wifi_list);
            if (listView != null) {
                ListAdapter currentAdapter = listView.getAdapter();

                if (currentAdapter instanceof WifiItemsAdapter) {
                    final WifiItemsAdapter wifiItemsAdapter = (WifiItemsAdapter) currentAdapter;
                    // Items are matched by SSID rather than BSSID, so every access point that
                    // shares the connected network's name is marked connected.
                    wifiListItems = (connectedNetworkSsid == null) ? null : wifiItemsAdapter.getItemsBySsid(connectedNetworkSsid);

                    /* Change all as not connected */
                    for (WifiListItem wifiListItem : wifiItemsAdapter.getOriginalItems()) {
                        wifiListItem.getCharacteristics().setWifiConnectionState(WifiConnectionState.IN_RANGE);
                    }

                    /* Change only the connected one as connected */
                    if (wifiListItems != null) {
                        for (WifiListItem wifiListItem : wifiListItems) {
                            wifiListItem.getCharacteristics().setWifiConnectionState(WifiConnectionState.CONNECTED);
                            // A known network supplies its stored cloud state; an unknown one is
                            // shown as unsaved and unshared.
                            if (connectedNetwork != null) {
                                wifiListItem.getCharacteristics().setWifiStateInCloud(connectedNetwork.getCharacteristics().getWifiStateInCloud());
                            } else {
                                wifiListItem.getCharacteristics().setWifiStateInCloud(WifiStateInCloud.UNSAVED_UNSHARED);
                            }

                        }
                    }


                    // Only the redraw is posted to the UI thread; the item changes above run on
                    // the calling thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wifiItemsAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * A null message makes changeHeaderMessage hide the header.
     */
    private void hideHeaderMessage() {
        changeHeaderMessage(null, null, null, null);
    }

    /**
     * Text-only header: no drawable is passed, so the image view is hidden.
     */
    private void changeHeaderMessage(int message, View.OnClickListener listener) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            changeHeaderMessage(activity.getString(message), listener, null, null);
        }
    }

    /**
     * One listener serves both the text and the image.
     */
    private void changeHeaderMessage(int message, int drawableImage, View.OnClickListener listener) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            changeHeaderMessage(activity.getString(message), listener, activity.getResources().getDrawable(drawableImage), listener);
        }
    }

    /**
     * Resolves the string and drawable resources, then delegates with separate listeners for the
     * text and the image.
     */
    private void changeHeaderMessage(int message, View.OnClickListener listenerMessage,
                                     int drawableImage, View.OnClickListener listenerImage) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            changeHeaderMessage(activity.getString(message), listenerMessage, activity.getResources().getDrawable(drawableImage), listenerImage);
        }
    }

    /**
     * Hides the header when the message is null or the list has no items; otherwise it fills the
     * header views tagged text and image. With a drawable 48 pixels wide, the text gets a right
     * margin of 48, the drawable's intrinsic width. Without a drawable the margin goes back to 0.
     */
    private void changeHeaderMessage(final String message, final View.OnClickListener listenerMessage,
                                     final Drawable drawableImage, final View.OnClickListener listenerImage) {
        final SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView listView = (ListView) activity.findViewById(R.id.wifi_list);
                    if (listView != null) {
                        final View headerLayout;
                        ListAdapter currentAdapter = listView.getAdapter();
                        headerLayout = activity.findViewById(R.id.message_header);
                        if (headerLayout != null) {
                            if ((message == null) || (currentAdapter == null) || (currentAdapter.isEmpty())) {
                                headerLayout.setVisibility(View.GONE);
                            } else {
                                headerLayout.setVisibility(View.VISIBLE);
                                FontUtils.setRobotoFont(activity, headerLayout, FontUtils.FontFamily.ROBOTO_CONDENSED);
                                TextView textView = ((TextView) headerLayout.findViewWithTag("text"));
                                // Views are found by tag, and each update is skipped when its view
                                // is missing.
                                ImageView imageView = ((ImageView) headerLayout.findViewWithTag("image"));

                                if (imageView != null) {
                                    if (drawableImage == null) {
                                        imageView.setVisibility(View.GONE);
                                    } else {
                                        imageView.setVisibility(View.VISIBLE);
                                        imageView.setImageDrawable(drawableImage);
                                        imageView.setOnClickListener(listenerImage);
                                    }
                                }

                                if (textView != null) {
                                    textView.setText(message);
                                    textView.setOnClickListener(listenerMessage);
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
                                    if (imageView != null && (drawableImage != null)) {
                                        params.rightMargin = drawableImage.getIntrinsicWidth();
                                    } else {
                                        params.rightMargin = 0;
                                    }
                                    textView.setLayoutParams(params);
                                }
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Restores the plain refresh icon by removing the action view.
     */
    private void hideLoadingWheel() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
    }

    /**
     * Replaces the refresh icon with the loading_wheel layout. It does nothing before the menu
     * exists.
     */
    private void showLoadingWheel() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.loading_wheel);
        }
    }

    /**
     * Turns a scan into a new adapter. Each result that has a BSSID becomes a WifiListItem whose
     * connection, security, quality and cloud state come from the current connection, the local
     * network store and the blacklist. An empty or null scan shows the no-Wi-Fi body instead.
     */
    @Override
    public void finishedScan(final List<ScanResult> scan) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if ((scan != null) && (activity != null)) {
            LogWifiPass.debug(this, String.format("%s", "finishedScan() Will update the list... activity="
                    + activity + "; scanResults=" + scan.size()));

            if (scan.size() == 0) {
                showNoWifiNearby(activity);
            } else {
                // The TreeSet keeps items in comparator order and keeps only one of any items the
                // comparator reports as equal.
                Set<WifiListItem> wifiListItems = new TreeSet<WifiListItem>(new WifiListItemSignalComparator ());
                WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                Bundle newMapScanResultByMac = new Bundle();
                for (ScanResult scanResult : scan) {
                    // Every result goes into the new map. When a BSSID repeats, the last result
                    // for it is kept.
                    newMapScanResultByMac.putParcelable(scanResult.BSSID, scanResult);

                    float signalLevel = 0f;
                    try {
                        // If this throws ArithmeticException, the level stays at 0 and the item
                        // shows the weakest signal, rather than the scan being dropped.
                        signalLevel = WifiManager.calculateSignalLevel(scanResult.level, (int) MAX_LEVEL);
                    } catch (ArithmeticException e) {
                        LogWifiPass.error(this, String.format("ANDROID BUG ISSUE#2555: Error when trying to calculate for %d ; %s", scanResult.level, e.toString()));
                    }

                    String networkSSID = scanResult.SSID;
                    String networkMac = scanResult.BSSID;

                    // Results without a BSSID are still in the map above but get no list item.
                    if (networkMac != null) {
                        /* Getting current connection */
                        WifiConnectionState wifiConnectionState;
                        // The connection is read again for every result. Only the result whose
                        // BSSID equals the connected BSSID is marked connected.
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                        if (WifiUtilities.isConnected(connectionInfo) && networkMac.equals(connectionInfo.getBSSID())) {
                            wifiConnectionState = WifiConnectionState.CONNECTED;
                        } else {
                            wifiConnectionState = WifiConnectionState.IN_RANGE;
                        }

                        /* Making WifiCharacteristics.WifiQuality */
                        WifiQuality wifiQuality = new WifiQuality();

                        /* Getting Network */
                        Network network = WifiPass.getInstance().getLocalData().getNetworks().getNetwork(networkMac);

                        WifiSecurity wifiSecurity;
                        WifiStateInCloud wifiStateInCloud;
                        // Any security other than the engine's OPEN value counts as secured.
                        boolean securedZone = WifiUtilities.getNetworkSecurity(scanResult) != com.drabeza.wifienginev49.WifiSecurity.OPEN;
                        if (securedZone) {
                            wifiSecurity = WifiSecurity.SECURED;
                            // For secured networks, an unknown network is unsaved and unshared, an
                            // owned one has a saved password, and any other stored one has a saved
                            // passport.
                            if (network == null) {
                                wifiStateInCloud = WifiStateInCloud.UNSAVED_UNSHARED;
                            } else {
                                if (network.isOwnership()) {
                                    wifiStateInCloud = WifiStateInCloud.SAVED_PASSWORD;
                                } else {
                                    wifiStateInCloud = WifiStateInCloud.SAVED_PASSPORT;
                                }
                            }
                        } else {
                            wifiSecurity = WifiSecurity.OPEN;

                            /* Making WifiCharacteristics.WifiQuality only if is open */
                            WifiPassLocalData localData = WifiPass.getInstance().getLocalData();
                            // Open networks take their quality from local data. A blacklist
                            // counter above 0 means tested without direct internet; otherwise a
                            // stored network means tested with internet. A network that is both
                            // blacklisted and stored is treated as blacklisted, because that check
                            // comes first.
                            boolean blacklisted = (localData.getBlacklist().getNotDirectInternetCounter(networkMac) > 0);
                            boolean whitelisted = (localData.getNetworks().getNetwork(networkMac) != null);

                            if (blacklisted) {
                                wifiQuality.setTested(true);
                                wifiQuality.setDirectInternet(false);
                                wifiStateInCloud = WifiStateInCloud.UNSAVED_UNSHARED;
                            }
                            else if (whitelisted) {
                                wifiQuality.setTested(true);
                                wifiQuality.setDirectInternet(true);
                                wifiStateInCloud = WifiStateInCloud.SAVED_PASSWORD;
                            }
                            else {
                                wifiQuality.setTested(false);
                                wifiStateInCloud = WifiStateInCloud.UNSAVED_UNSHARED;
                            }
                        }

                        WifiCharacteristics wifiCharacteristics = new WifiCharacteristics();

                        // Stores the bucket as a fraction; bucket 20 becomes 20 / 40 = 0.5.
                        wifiCharacteristics.setSignalLevel(signalLevel / MAX_LEVEL);
                        wifiCharacteristics.setMac(networkMac);
                        wifiCharacteristics.setNetworkSsid(networkSSID);
                        wifiCharacteristics.setWifiSecurity(wifiSecurity);
                        wifiCharacteristics.setWifiStateInCloud(wifiStateInCloud);
                        wifiCharacteristics.setWifiQuality(wifiQuality);
                        wifiCharacteristics.setWifiConnectionState(wifiConnectionState);

                        WifiListItem wifiItem = new WifiListItem(wifiCharacteristics);
                        wifiListItems.add(wifiItem);
                    }
                }

                /* Setting new map mac wifi */
                scanResultByMac = newMapScanResultByMac;

                // The LinkedHashSet copy keeps the sorted order for the array passed to the
                // adapter.
                Set<WifiListItem> filteredWifiListItems = new LinkedHashSet<WifiListItem>(wifiListItems);

                final WifiItemsAdapter newAdapter = new WifiItemsAdapter(activity, filteredWifiListItems.toArray(new WifiListItem[filteredWifiListItems.size()]));
                final ListView listView = (ListView) activity.findViewById(R.id.wifi_list);

                // Without a list view the new adapter is dropped, although scanResultByMac has
                // already been replaced.
                if (listView != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View view = activity.findViewById(R.id.text_when_empty_layout);
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            listView.setVisibility(View.VISIBLE);
                            // The new adapter replaces all previous items, together with any
                            // testing or connected marks set on them. changeTextOnBody then finds
                            // a non-empty adapter, keeps the list visible and hides the body
                            // spinner.
                            listView.setAdapter(newAdapter);
                            changeTextOnBody(R.string.empty, false, null);
                            LogWifiPass.debug(WifiListFragment.this, String.format("Setting new adapter... %d - %s - %s", newAdapter.getCount(), String.valueOf(listView), listView == null ? "?" : String.valueOf(listView.isShown())));
                        }
                    });
                }
            }
        } else {
            // With no activity the call is only logged. A null scan with an activity shows the
            // no-Wi-Fi body.
            if (activity == null) {
                LogWifiPass.error(this, String.format("activity can't be null. scanResults: %s; activity: %s", scan, activity));
            } else if (scan == null) {
                LogWifiPass.warn(this, String.format("scan is null scanResults: %s; activity: %s", scan, activity));
                showNoWifiNearby(activity);
            }
        }
    }

    /**
     * Called when the engine starts testing one network. The header names that SSID, and every
     * item with the same SSID is flagged as testing.
     */
    @Override
    public void startingSingleTest(final ScanResult scanResult) {
        final SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingWheel();
                    changeHeaderMessage(activity.getString(R.string.header_validating_internet, scanResult.SSID), null, null, null);

                    ListView listView = (ListView) activity.findViewById(R.id.wifi_list);
                    if (listView != null) {
                        ListAdapter currentAdapter = listView.getAdapter();
                        if (currentAdapter instanceof WifiItemsAdapter) {
                            WifiItemsAdapter wifiItemsAdapter = (WifiItemsAdapter) currentAdapter;
                            List<WifiListItem> wifiListItems = wifiItemsAdapter.getItemsBySsid(scanResult.SSID);

                            if (wifiListItems != null) {
                                for (WifiListItem wifiListItem : wifiListItems) {
                                    wifiListItem.setTesting(true);
                                }
                                LogWifiPass.debug(this, String.format("Testing Internet: to %s", scanResult.SSID));
                                wifiItemsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears the testing flag on every item with the tested SSID and records the result. Valid
     * internet means tested with direct internet; bad internet or a wrong password means tested
     * without it; any other state leaves the item untested.
     */
    @Override
    public void finishedSingleTest(final NetworkState networkState) {
        final SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView listView = (ListView) activity.findViewById(R.id.wifi_list);
                    if (listView != null) {
                        ListAdapter currentAdapter = listView.getAdapter();
                        if (currentAdapter instanceof WifiItemsAdapter) {
                            WifiItemsAdapter wifiItemsAdapter = (WifiItemsAdapter) currentAdapter;
                            List<WifiListItem> wifiListItems = wifiItemsAdapter.getItemsBySsid(networkState.getScanResult().SSID);

                            if (wifiListItems != null) {
                                for (WifiListItem wifiListItem : wifiListItems) {
                                    wifiListItem.setTesting(false);
                                    if (networkState.getInternetState() == InternetState.VALID_INTERNET) {
                                        wifiListItem.getCharacteristics().getWifiQuality().setTested(true);
                                        wifiListItem.getCharacteristics().getWifiQuality().setDirectInternet(true);
                                    } else if (networkState.getInternetState() == InternetState.BAD_INTERNET || networkState.getPasswordState() == PasswordState.WRONG_PASSWORD) {
                                        wifiListItem.getCharacteristics().getWifiQuality().setTested(true);
                                        wifiListItem.getCharacteristics().getWifiQuality().setDirectInternet(false);
                                    } else {
                                        wifiListItem.getCharacteristics().getWifiQuality().setTested(false);
                                    }
                                }
                                wifiItemsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Ends a cycle. The spinner is removed and, if not connected, a rescan is scheduled 8 seconds
     * later. The result code then decides whether to retry after 1 second, update the header, or
     * show the no-Wi-Fi body.
     */
    @Override
    public void finishedCycle(CycleResultCallback cycleResultCallback, List<NetworkState> networksState) {
        final SherlockFragmentActivity activity = getSherlockActivity();

        LogWifiPass.debug(this, String.format("finishedCycle UI: %s; %d", cycleResultCallback, (networksState == null) ? null : networksState.size()));

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingWheel();
                    if (!WifiUtilities.isConnected(activity)) {
                        handler.removeCallbacks(makeScanLater);
                        handler.postDelayed(makeScanLater, INTERVAL_SCAN_MS);
                    }
                }
            });

            // A busy or manually stopped engine keeps the scanning text and replaces any pending
            // scan with one due 1 second later.
            if ((cycleResultCallback == CycleResultCallback.CYCLE_ALREADY_RUNNING) ||
                    ((cycleResultCallback == CycleResultCallback.MANUALLY_STOPPED))) {
                changeTextOnBody(R.string.scanning_wifi, true, null);
                LogWifiPass.debug(this, "Cycle is already running, trying 1 sec later");
                handler.removeCallbacks(makeScanLater);
                handler.postDelayed(makeScanLater, TRY_AGAIN_MS);
            } else if ((cycleResultCallback == CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY) ||
                    (cycleResultCallback == CycleResultCallback.WIFI_CONNECTION_BEFORE_START) ||
                    (cycleResultCallback == CycleResultCallback.INTERNET_VALID_BEFORE_START)) {
                // Successful outcomes refresh the header, including being connected or already
                // having internet before the cycle started. Being connected on an open free zone
                // may also bring up the rating prompt.
                updateHeaderBasedOnCurrentConnection();
                if (WifiPass.getInstance().isConnectedOnFreeZoneOpen()) {
                    rateOnGooglePlay();
                }
            } else {
                // Every other code clears the list. A scan timeout adds an alert. When Wi-Fi is
                // off, the body text is set after the no-Wi-Fi text, so the remaining prompt is
                // the one whose touch turns Wi-Fi on.
                showNoWifiNearby(activity);

                if (cycleResultCallback == CycleResultCallback.SCAN_TIMEOUT) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastControl.makeText(getSherlockActivity(), activity.getString(R.string.cannot_scan),
                                    Style.ALERT, 0);
                        }
                    });
                } else if (cycleResultCallback == CycleResultCallback.WIFI_OFF) {
                    changeTextOnBody(R.string.wifi_is_not_enabled, false, new OnTouchToTurnWifiOn());
                }
            }
        }
    }

    /**
     * Removes the adapter so that changeTextOnBody shows the empty-state body, with a touch
     * handler that starts a forced scan.
     */
    private void showNoWifiNearby(final SherlockFragmentActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView listView = (ListView) activity.findViewById(R.id.wifi_list);
                if (listView != null) {
                    LogWifiPass.info(this, "showNoWifiNearby - setAdapter to null");
                    listView.setAdapter(null);
                }
                changeTextOnBody(R.string.no_wifi_list, false, new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only ACTION_DOWN starts a scan, but every event is consumed, so one
                        // touch sequence starts exactly one scan.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            startScan(true);
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Tells the application that the list is visible; onPause clears the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        WifiPass.setUIVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        WifiPass.setUIVisible(false);
        // Drops any pending delayed scan. onStart later starts a scan directly rather than
        // reposting this one.
        handler.removeCallbacks(makeScanLater);
    }

    /**
     * Body touch handler used while Wi-Fi is off. A touch down turns Wi-Fi on in the background,
     * then either scans or falls back to the no-Wi-Fi body.
     */
    private class OnTouchToTurnWifiOn implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean consumed = false;
            final SherlockFragmentActivity activity = WifiListFragment.this.getSherlockActivity();
            if ((activity != null) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                final WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                final TextView textView = (TextView) activity.findViewById(R.id.text_when_empty_text);
                final ProgressBar loadingWheel = (ProgressBar) activity.findViewById(R.id.loading_wheel);

                // Turning Wi-Fi on and the wait run off the UI thread; the text and spinner
                // updates before and after run on it.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        textView.setText(R.string.turning_wifi_on);
                        loadingWheel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        boolean result = WifiUtilities.turnWifiOn(wifiManager);
                        // The result is returned only after a 4 second sleep, so the following
                        // scan starts at least that long after the request.
                        Sleeper.sleep(4000L);
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean enabled) {
                        if (enabled) {
                            changeTextOnBody(R.string.scanning_wifi, true, null);
                            startScan(true);
                        } else {
                            showNoWifiNearby(activity);
                            ToastControl.makeText(activity, activity.getString(R.string.cannot_turn_wifi_on),
                                    Style.ALERT, 0);
                        }
                    }
                }.execute();
                // Only a touch down is consumed. Other events, and any event that arrives without
                // an activity, return false.
                consumed = true;
            }
            return consumed;
        }
    }
}
