/*
 * Application subclass that holds the process-wide singleton and the services the rest of the app
 * reaches through it. onCreate publishes the instance, reads the debuggable flag and version from
 * package info, then builds the local data store, the wifi engine and the server client; their
 * getters return null until then. onBootAndAppOpening resets per-session notification state,
 * clears the blacklist, pings the server, records whether the current connection is open and
 * reschedules the repeating scan alarm. createOrUpdateNetwork saves a joined network as owned,
 * updateNetworkPosition stores throttled location fixes per BSSID, and uploadNetworksInThread
 * sends positions flagged for upload and marks the ones the server accepts.
 */
package net.miridor.miridorCheckin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.drabeza.wifienginev49.NetworkState;
import com.drabeza.wifienginev49.ScanResultFromConnectionCallback;
import com.drabeza.wifienginev49.WifiEngine;
import com.drabeza.wifienginev49.WifiSecurity;
import com.drabeza.wifienginev49.WifiUtilities;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.miridor.miridorCheckin.background.OpenWifiScanService;
import net.miridor.miridorCheckin.data.bean.common.WifiCharacteristics;
import net.miridor.miridorCheckin.data.bean.common.WifiQuality;
import net.miridor.miridorCheckin.data.bean.common.WifiStateInCloud;
import net.miridor.miridorCheckin.data.bean.local.networks.Network;
import net.miridor.miridorCheckin.data.bean.local.networks.NetworkPositions;
import net.miridor.miridorCheckin.data.bean.local.networks.PassType;
import net.miridor.miridorCheckin.data.bean.local.networks.PasswordInTime;
import net.miridor.miridorCheckin.data.bean.local.networks.Position;
import net.miridor.miridorCheckin.data.bean.local.networks.PrivacyLevel;
import net.miridor.miridorCheckin.data.handling.WifiPassLocalData;
import net.miridor.miridorCheckin.io.geolocation.LocationRetriever;
import net.miridor.miridorCheckin.io.internet.SimpleInternetValidatorOverWifi;
import net.miridor.miridorCheckin.io.sql.DBException;
import net.miridor.miridorCheckin.io.wpserver.Server;
import net.miridor.miridorCheckin.util.Callback;

public class WifiPass extends ZgApplication {
    // Singleton
    private static WifiPass instance;

    /**
     * Request code used by both cancelAlarms and setupAlarms; the same code and the same intent
     * target make the PendingIntents match, which is what lets cancel remove an alarm that was set
     * earlier.
     */
    private static final int SCAN_SERVICE_ID = 234872348;

    /**
     * Count of visible UI parts rather than a flag, so that several parts can be shown at once; it
     * is static so callers need no instance.
     */
    private static final AtomicInteger FRAGMENT_VISIBLE = new AtomicInteger(0);

    private final AtomicBoolean isDebugMode = new AtomicBoolean(false);

    // Utility
    private WifiEngine wifiEngine;

    private WifiPassLocalData localData;

    private Server server;

    /**
     * First is versionCode as a string, second is versionName; stays null if the package lookup
     * fails.
     */
    private Pair<String, String> versionCached;

    /**
     * Created while the application object is constructed, so it is bound to that thread's looper;
     * updateNetworkPosition posts its location work here.
     */
    private final Handler handler = new Handler();

    /** Getter of the singleton instance */
    public static WifiPass getInstance() {
        return WifiPass.instance;
    }

    public static boolean isUIVisible() {
        // True while more shows than hides have been recorded; e.g. two parts shown and one hidden
        // leaves 1, still visible. Each setUIVisible(true) must be paired with a false, or the
        // count drifts.
        return FRAGMENT_VISIBLE.get() > 0;
    }

    public static void setUIVisible(final boolean visible) {
        if (visible) {
            FRAGMENT_VISIBLE.incrementAndGet();
        } else {
            FRAGMENT_VISIBLE.decrementAndGet();
        }
    }

    public Pair<String, String> getVersionCached() {
        return this.versionCached;
    }

    public boolean isDebugMode() {
        return this.isDebugMode.get();
    }

    public Server getServer() {
        return this.server;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code run by the setup steps below can already reach getInstance.
        instance = this;

        // Must run before the debug check below, because isDebugMode reads the flag set there; if
        // the lookup fails the flag stays false and tracing is turned off.
        createPackageInfoCache();

        if (!isDebugMode()) {
            LogWifiPass.turnOffTrace();
        }

        this.localData = new WifiPassLocalData(this);
        this.wifiEngine = new WifiEngine(this, new SimpleInternetValidatorOverWifi(this));

        this.server = new Server(this);
    }

    @Override
    public void onTerminate() {
        // Closes the database held by the local data store before the base class shuts down.
        getLocalData().getDatabaseSQL().close();
        super.onTerminate();
    }

    private void createPackageInfoCache() {
        try {
            final PackageManager manager = this.getPackageManager();
            // Looks up package info under the Java package name of this class; if no installed
            // package has that name, the catch logs it and the debug flag and version stay at
            // their defaults.
            final PackageInfo info = manager.getPackageInfo(this.getClass().getPackage().getName(), 0);

            // Bit test on the application flags: any nonzero result of the mask means the build is
            // debuggable.
            this.isDebugMode.set((info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            this.versionCached = new Pair<String, String>(String.valueOf(info.versionCode), info.versionName);
        } catch (final PackageManager.NameNotFoundException e) {
            LogWifiPass.wtf(this, e);
        }
    }

    /** Getter of {@link WifiEngine}
     *
     * @return {@link WifiEngine} */
    public WifiEngine getWifiEngine() {
        return this.wifiEngine;
    }

    /** Getter of {@link WifiPassLocalData}
     *
     * @return WifiPassLocalData */
    public WifiPassLocalData getLocalData() {
        return this.localData;
    }

    /**
     * Cancel alarms to open wifi scan service
     */
    public void cancelAlarms(Context context) {
        LogWifiPass.info(this, "Canceling alarms...");
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent wifiService = PendingIntent.getService(context, SCAN_SERVICE_ID, new Intent(context, OpenWifiScanService.class), 0);

        // Cancels whatever alarm matches the PendingIntent built with the same request code and
        // service intent.
        am.cancel(wifiService);
    }

    /**
     * Call this method to start the periodic wifi scan
     */
    public void setupAlarms(Context context) {
        // Cancelling first prevents a second repeating alarm being stacked on an existing one, and
        // also leaves no alarm when the service preference is off.
        cancelAlarms(context);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference defaults to true, so a missing setting counts as on.
        if (sharedPref.getBoolean("PREF_SERVICE_ON", true) == false) {
            LogWifiPass.info(this, "I will NOT register the WifiService & UploadNetworksService on Alarm because service mode is OFF");
        } else {
            try {
                final String intervalSettingsInMin = sharedPref.getString("PREF_UPDATE_INTERVAL", getString(R.string.scan_interval_default_min));
                // Integer.valueOf throws NumberFormatException on non-numeric text, handled by the
                // catch, which then leaves no alarm scheduled.
                int intervalInMin = Integer.valueOf(intervalSettingsInMin);

                // The long literals force 64-bit math; e.g. 15 minutes becomes 15 * 60 * 1000 =
                // 900000 ms.
                long scanInterval = intervalInMin * 60L * 1000L;

                LogWifiPass.info(this, "Registering WifiService & UploadNetworksService on Alarm. Interval: " + scanInterval);

                final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                final PendingIntent wifiService = PendingIntent.getService(context, SCAN_SERVICE_ID, new Intent(context, OpenWifiScanService.class), 0);

                // The first run comes after half an interval, then repeats each interval; with
                // 900000 ms the first is near 450000 ms from now. Elapsed realtime ignores
                // wall-clock changes, and the WAKEUP type wakes the device; inexact lets the
                // system batch the firing.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (scanInterval / 2), scanInterval, wifiService);
            } catch (NumberFormatException e) {
                LogWifiPass.wtf("Corrupted settings?", e);
            }
        }
    }

    public void onBootAndAppOpening() {
        // Clearing both remembered BSSIDs lets sound, vibration and notification fire again for a
        // network already seen before this boot or launch.
        getLocalData().cleanLastBssidToMakeSoundAndVib();

        getLocalData().cleanLastBssidToNotify();

        // Blacklist system
        getLocalData().getBlacklist().clearInThread();

        getServer().pingServerInThread();

        /**
         * This last block of code will set up if we are connected ON A FREE WIFI
         * (no password needed, without any internet tests).
         */

        final WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Resolves the current connection to a scan result asynchronously; when the callback gets
        // null, the last-connected flag is left untouched.
        WifiUtilities.retrieveScanResultFromConnectionAsync(this, wifiInfo, new ScanResultFromConnectionCallback() {
            @Override public void callback(final ScanResult scanResult) {
                if (scanResult != null) {
                    // Stores true only for open security and false for any secured network.
                    getLocalData().setLastConnected(WifiUtilities.getNetworkSecurity(scanResult) == WifiSecurity.OPEN);
                }
            }
        });

        // Scheduled last so the periodic scan starts after the local state above has been reset.
        setupAlarms(this);
    }

    /**
     * Records the network in the state's scan result as owned, tested and with direct internet. It
     * writes only when the network is open or the state carries a password; a secured network with
     * no password is logged and skipped.
     */
    public void createOrUpdateNetwork(final NetworkState networkState, final PrivacyLevel privacyLevel) {
        final String bssid = networkState.getScanResult().BSSID;
        final String ssid = networkState.getScanResult().SSID;

        LogWifiPass.debug(this, String.format("Registering %s - %s as valid", bssid, ssid));

        // Save on local data
        final Network network = new Network();

        network.setPassType(PassType.PASSWORD);
        network.setActive(true);
        network.setUpdatedTime();
        network.setMac(bssid);
        network.setOwnership(true);
        network.setPrivacy_level(privacyLevel);

        final WifiCharacteristics characteristics = network.getCharacteristics();
        final WifiQuality wifiQuality = new WifiQuality();
        wifiQuality.setDirectInternet(true);
        wifiQuality.setTested(true);
        characteristics.setWifiStateInCloud(WifiStateInCloud.SAVED_PASSWORD);
        characteristics.setWifiQuality(wifiQuality);

        boolean insert = false;
        // Security is judged from the scan result, not from whether a password was supplied; an
        // open network is saved even if a password is present.
        if (WifiUtilities.getNetworkSecurity(networkState.getScanResult()) == WifiSecurity.OPEN) {
            // Fully qualified because the engine library's WifiSecurity is the one imported.
            characteristics.setWifiSecurity(net.miridor.miridorCheckin.data.bean.common.WifiSecurity.OPEN);
            insert = true;
        } else {
            if (networkState.getPassword() != null) {
                characteristics.setWifiSecurity(net.miridor.miridorCheckin.data.bean.common.WifiSecurity.SECURED);
                network.setPassword(new PasswordInTime(networkState.getPassword()));
                insert = true;
            } else {
                LogWifiPass.error(this, "Will NOT update a secured network without password");
            }
        }

        if (insert) {
            characteristics.setMac(bssid);
            characteristics.setNetworkSsid(ssid);

            final WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // Link speed is only read while connected, since the connection info has no useful
            // speed otherwise.
            if (WifiUtilities.isConnected(connectionInfo)) {
                characteristics.setLinkSpeedInMbps(connectionInfo.getLinkSpeed());
            }

            try {
                // A database failure is logged and not rethrown, so callers cannot tell whether
                // the save happened.
                getLocalData().getNetworks().update(network);
            } catch (final DBException e) {
                LogWifiPass.error(this, e);
            }
        }
    }

    public boolean isTablet() {
        // Masks the size bits of screenLayout; large and xlarge exceed normal and give true, small
        // and normal give false.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /** @return true if the user is currently connected at an open community network */
    public boolean isConnectedOnFreeZoneOpen() {
        final WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns before the lookup when not connected, so a BSSID from a stale connection info is
        // never matched.
        if (!WifiUtilities.isConnected(this)) {
            return false;
        }
        final Network network = getLocalData().getNetworks().getNetwork(wifiInfo.getBSSID());
        // Each field is null-checked before the comparison, so a record missing any of privacy
        // level, characteristics or security gives false.
        return (network != null) && (network.getPrivacy_level() != null) && (network.getPrivacy_level() == PrivacyLevel.COMMUNITY)
            && (network.getCharacteristics() != null) && (network.getCharacteristics().getWifiSecurity() != null)
            && (network.getCharacteristics().getWifiSecurity() == net.miridor.miridorCheckin.data.bean.common.WifiSecurity.OPEN);
    }

    /**
     * A network position won't be updated frequently
     */
    public void updateNetworkPosition(final NetworkState networkState) {
        final String bssid = networkState.getScanResult().BSSID;
        final NetworkPositions networkPositions = getLocalData().getNetworksPositions().getNetworkPositions(bssid);

        boolean mustUpdate = true;

        // With no stored record or no update time the update always proceeds.
        if ((networkPositions != null) && (networkPositions.getUpdate() != null)) {
            final long timeElapsed = System.currentTimeMillis() - (networkPositions.getUpdate());

            // The resource value is in milliseconds, as the log divides it by 60000 for minutes;
            // e.g. a 3600000 limit blocks updates for 60 minutes after the last one.
            if (timeElapsed < getResources().getInteger(R.integer.interval_to_update_position)) {
                LogWifiPass.warn(this, String.format("The position of %s won't be updated because the last update was %s. Min: %d min", bssid,
                    new Date(networkPositions.getUpdate()), getResources().getInteger(R.integer.interval_to_update_position) / 60000));

                mustUpdate = false;
            }
        }

        // Start the update
        if (mustUpdate) {
            LogWifiPass.info(this, String.format("Will update position of network %s...", bssid));

            // Location retrieval is posted to the handler rather than run on the caller's thread.
            this.handler.post(new Runnable() {
                @Override public void run() {
                    final LocationRetriever locationRetriever = new LocationRetriever(WifiPass.this);
                    locationRetriever.retrievePosition(new Callback<Location>() {
                        @Override public void callback(final Location location, final Throwable e) {
                            if (location != null) {
                                // Reuses the record loaded before the throttle check, or starts a
                                // new one when none existed; a fix is added only when a location
                                // arrives, errors are dropped.
                                NetworkPositions networkPositionsHere = networkPositions;
                                if (networkPositionsHere == null) {
                                    networkPositionsHere = new NetworkPositions();
                                }

                                final Position newPosition = new Position();
                                newPosition.setLon(location.getLongitude());
                                newPosition.setLat(location.getLatitude());
                                if (location.hasAccuracy()) {
                                    newPosition.setAccur((double) location.getAccuracy());
                                }

                                if (location.hasAltitude()) {
                                    newPosition.setAlt(location.getAltitude());
                                }

                                networkPositionsHere.addPosition(newPosition);

                                networkPositionsHere.setMac(bssid);

                                // Only open networks are marked for upload
                                networkPositionsHere.setNeedUpload(WifiUtilities.getNetworkSecurity(networkState.getScanResult()) == WifiSecurity.OPEN);

                                // The write runs in a thread of its own, off the handler's thread.
                                getLocalData().getNetworksPositions().updatePositionInThread(networkPositionsHere);
                            }
                        }
                    });
                }
            });
        }
    }

    public void uploadNetworksInThread() {
        new Thread(new Runnable() {
            @Override public void run() {
                // Runs on a new thread each call; overlapping calls may read the same pending
                // list.
                final List<Pair<Network, NetworkPositions>> networks = getLocalData().getNetworksPositions().getNetworksToUpload();

                if (networks.size() > 0) {
                    LogWifiPass.info(WifiPass.this, String.format("[UP] Will upload %d networks in thread...", networks.size()));
                }

                for (final Pair<Network, NetworkPositions> network : networks) {
                    // Only positions the server accepted are marked, so failed ones stay pending
                    // and are retried on the next call.
                    final boolean uploaded = getServer().uploadOpenNetwork(network.first, network.second);

                    if (uploaded) {
                        getLocalData().getNetworksPositions().markAsUploaded(network.second);
                    }
                }
            }
        }).start();
    }
}
