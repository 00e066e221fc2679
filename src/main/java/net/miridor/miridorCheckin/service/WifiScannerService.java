/*
 * Runs Wi-Fi scans as an intent service, with two kinds of command on one CommandHandler: a
 * foreground scan that reports each step by broadcast and stores hotspots through
 * HotspotProcessedDAO, and a background scan that collects free-zone hotspots, locates the device
 * from the system scan results and may auto-connect or post a notification. onHandleIntent maps
 * each action to starting, cancelling or re-announcing these commands, keeping the id of the
 * latest one of each kind so later intents can query or cancel it. A foreground start cancels any
 * background scan first. Each command owns a Scanner and receives its progress through the
 * OnScannerListener callbacks. The handler is built in onCreate and released in onDestroy.
 */
package net.miridor.miridorCheckin.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.miridor.miridorCheckin.command.Command;
import net.miridor.miridorCheckin.command.CommandHandler;
import net.miridor.miridorCheckin.db.dao.HotspotProcessedDAO;
import net.miridor.miridorCheckin.entities.Hotspot;
import net.miridor.miridorCheckin.entities.Scanner;
import net.miridor.miridorCheckin.listeners.OnScannerListener;
import net.miridor.miridorCheckin.locatoronwifi.LocatorBasedOnWifi;
import net.miridor.miridorCheckin.locatoronwifi.LocatorBundle;
import net.miridor.miridorCheckin.notification.AvailableNotification;
import net.miridor.miridorCheckin.notification.ConnectedAutoNotification;
import net.miridor.miridorCheckin.preference.PreferenceUtils;
import net.miridor.miridorCheckin.ui.hotspotList.DefaultFilterHotspot;
import net.miridor.miridorCheckin.util.LogUtils;
import net.miridor.miridorCheckin.wifiengine.WifiUtilities;
import net.miridor.orwell.Orwell;
import net.miridor.orwell.event.FreeZoneBackgroundEvent;

import org.apache.commons.collections.CollectionUtils;

public class WifiScannerService extends AbstractIntentService {
    private static final String HANDLER_NAME = "SCANNER_HANDLER";
    private static final String SERVICE_NAME = "SCANNER_SERVICE";

    /**
     * Actions
     */
    public static final String SCANNER_START_ACTION = "net.miridor.miridorCheckin.action.SCANNER_START_ACTION";
    public static final String SCANNER_CANCEL_ACTION = "net.miridor.miridorCheckin.action.SCANNER_CANCEL_ACTION";

    public static final String BACKGROUND_SCANNER_START_ACTION = "net.miridor.miridorCheckin.action.BACKGROUND_SCANNER_START_ACTION";
    public static final String BACKGROUND_SCANNER_STOP_ACTION = "net.miridor.miridorCheckin.action.BACKGROUND_SCANNER_STOP_ACTION";

    public static final String SCAN_PROCESS_START_ACTION = "net.miridor.miridorCheckin.action.SCAN_PROCESS_START_ACTION";
    public static final String SCAN_PROCESS_STOP_ACTION = "net.miridor.miridorCheckin.action.SCAN_PROCESS_STOP_ACTION";
    public static final String SCAN_PROCESS_START_LAST_ACTION = "net.miridor.miridorCheckin.action.SCAN_PROCESS_START_LAST_ACTION";
    public static final String SCAN_PROCESS_STOP_LAST_ACTION = "net.miridor.miridorCheckin.action.SCAN_PROCESS_STOP_LAST_ACTION";
    public static final String SCAN_PROCESS_TOTAL_HOTSPOTS_ACTION = "net.miridor.miridorCheckin.action.SCAN_PROCESS_TOTAL_HOTSPOTS_ACTION";
    public static final String SCAN_PROCESS_HOTSPOTS_FINISHED_ACTION = "net.miridor.miridorCheckin.action.SCAN_PROCESS_HOTSPOTS_FINISHED_ACTION";
    public static final String SCAN_PROCESS_RECONNECTED_ACTION = "net.miridor.miridorCheckin.action.SCAN_PROCESS_RECONNECTED_ACTION";

    /**
     * Static, so every service instance saves its background free-zone events through the same
     * Orwell object.
     */
    private static final Orwell ORWELL;
    
    static 
    {
        ORWELL = new Orwell();
    }
    
    /**
     * Extras
     */
    public static final String HOTSPOT_EXTRA = "HOTSPOT_EXTRA";
    public static final String TOTAL_HOTSPOT_EXTRA = "TOTAL_HOTSPOT_EXTRA";

    /**
     * Built in onCreate; used by onHandleIntent and by ScanCommand.onStopScanner, and released in
     * onDestroy.
     */
    private CommandHandler commandHandler;
    /**
     * Both ids stay zero until the matching start call assigns them; each start overwrites the old
     * id, so only the most recent command of each kind can be queried or cancelled here.
     */
    private int scanCommandId;
    private int backgroundScanCommandId;

    public WifiScannerService() {
        super(SERVICE_NAME);
    }

    /**
     * on create method
     */
    @Override
    public void onCreate() {
        super.onCreate();
        commandHandler = new CommandHandler(this, HANDLER_NAME);
    }

    /**
     * on handle intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an action not matched below is ignored.
        if (intent != null) {
            if (TextUtils.equals(intent.getAction(), SCANNER_START_ACTION)) {
                // While a foreground scan is running, a second start does not launch another one;
                // it only broadcasts SCAN_PROCESS_START_ACTION again.
                if (commandHandler.isRunning(scanCommandId)) {
                    notifyStartScanner();
                } else {
                    //stop the background
                    commandHandler.cancel(backgroundScanCommandId);
                    //start the scan app
                    scanCommandId = commandHandler.start(new ScanCommand(), 0);
                }
            } else if (TextUtils.equals(intent.getAction(), BACKGROUND_SCANNER_STOP_ACTION)) {
                // Stops only the background command; a foreground scan keeps going.
                commandHandler.cancel(backgroundScanCommandId);
            } else if (TextUtils.equals(intent.getAction(), BACKGROUND_SCANNER_START_ACTION)) {
                // The guard keeps at most one tracked background command; a start while one runs
                // is dropped.
                if (!commandHandler.isRunning(backgroundScanCommandId)) {
                    backgroundScanCommandId = commandHandler.start(new BackgroundScanCommand(), 0);
                }
            } else if (TextUtils.equals(intent.getAction(), SCANNER_CANCEL_ACTION)) {
                // Cancels both kinds, background first, then foreground.
                commandHandler.cancel(backgroundScanCommandId);
                commandHandler.cancel(scanCommandId);
            }
        }
    }

    /**
     * destroy the service
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        commandHandler.release();
    }

    /**
     * Sends the same broadcast as ScanCommand.onStartScanner, so receivers cannot tell a repeated
     * start from a fresh one.
     */
    public void notifyStartScanner() {
        Intent intent = new Intent(SCAN_PROCESS_START_ACTION);
        sendBroadcast(intent);
    }

    /**
     * Foreground scan: turns Scanner callbacks into the SCAN_PROCESS broadcasts and keeps the
     * per-hotspot progress in HotspotProcessedDAO.
     */
    public class ScanCommand extends Command implements OnScannerListener {
        private Scanner scanner;
        /**
         * Written by cancel and read in onStopScanner; volatile makes the write visible to
         * whichever thread runs the callback.
         */
        private volatile boolean cancelled;
        /**
         * Passed to DefaultFilterHotspot as its hotspot limit.
         */
        private static final int MAX_SCANNER_HOTSPOT = 10;

        @Override
        public boolean execute(Context context) {
            // The null check makes repeated execute calls on this command a no-op; the DAO is
            // cleared only when a new scanner is created, so a fresh scan does not mix with stored
            // results.
            if (scanner == null) {
                HotspotProcessedDAO.clear();
                // Defaults to false when the preference has never been set.
                Boolean onlyStrong = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_TEST_ONLY_STRONG_SIGNAL",
                        false);
                scanner = new Scanner(context, new DefaultFilterHotspot(MAX_SCANNER_HOTSPOT, onlyStrong, context)); //default is 10
                // The listener is set before start so the scanner's first callbacks reach this
                // command.
                scanner.setScannerListener(this);
                scanner.start();
            }

            // Returns true both when a scanner was just started and when one already existed.
            return true;
        }

        @Override
        public void cancel() {
            LogUtils.debug(this, "cancel");
            // Set before interrupting so onStopScanner can tell a cancelled scan from one that ran
            // to its end.
            cancelled = true;
            if (scanner != null) {
                scanner.interrupt();
            }
        }

        @Override
        public void onScannerResultsAvailable(List<Hotspot> availableHotspots) {
            LogUtils.debug(this, "onScannerResultsAvailable");
            Intent intent = new Intent(SCAN_PROCESS_TOTAL_HOTSPOTS_ACTION);
            // The count is the size of the list handed in, e.g. seven hotspots give
            // TOTAL_HOTSPOT_EXTRA 7; the list is saved before the broadcast so receivers reading
            // the DAO find it.
            intent.putExtra(TOTAL_HOTSPOT_EXTRA, availableHotspots.size());
            HotspotProcessedDAO.saveAll(availableHotspots);
            sendBroadcast(intent);
        }

        @Override
        public void onStartScanner() {
            LogUtils.debug(this, "onStartScanner");
            Intent intent = new Intent(SCAN_PROCESS_START_ACTION);
            sendBroadcast(intent);
        }

        @Override
        public void onStopScanner(Hotspot reconnectedHotspot) {
            LogUtils.debug(this, "onStopScanner");
            // The reconnected hotspot is saved and broadcast before the stop broadcast, so
            // receivers see it first.
            if (reconnectedHotspot != null) {
                HotspotProcessedDAO.save(reconnectedHotspot);
                Intent intent = new Intent(SCAN_PROCESS_RECONNECTED_ACTION);
                intent.putExtra(HOTSPOT_EXTRA, reconnectedHotspot);
                sendBroadcast(intent);
            }
            Intent intent = new Intent(SCAN_PROCESS_STOP_ACTION);
            sendBroadcast(intent);

            // The handler reports this scan as running until execute returns, so a scan that ran to
            // its end counts as finished; a cancelled one stops the service unless a newer scan waits.
            if (!cancelled || !commandHandler.isRunning(scanCommandId)) {
                stopSelf();
            }
        }

        @Override
        public void onHotspotsFinished() {
            LogUtils.debug(this, "onHotspotsFinished");
            Intent intent = new Intent(SCAN_PROCESS_HOTSPOTS_FINISHED_ACTION);
            sendBroadcast(intent);
        }

        @Override
        public void onStartLastHotspotScan(Hotspot hotspot) {
            LogUtils.debug(this, String.format("onStartLastHotspotScan %s", hotspot.toString()));
            Intent intent = new Intent(SCAN_PROCESS_START_LAST_ACTION);
            intent.putExtra(HOTSPOT_EXTRA, hotspot);
            sendBroadcast(intent);
        }

        @Override
        public void onStopLastHotspotScan(Hotspot hotspot) {
            LogUtils.debug(this, String.format("onStopLastHotspotScan %s", hotspot.toString()));
            Intent intent = new Intent(SCAN_PROCESS_STOP_LAST_ACTION);
            intent.putExtra(HOTSPOT_EXTRA, hotspot);
            sendBroadcast(intent);
        }

        @Override
        public void onHotspotScanStart(Hotspot scannedHotspot) {
            LogUtils.debug(this, String.format("onHotspotScanStart %s", scannedHotspot.toString()));
            // Status 1 is stored when a hotspot's scan starts and status 2 when it stops; each
            // change is saved at once so the DAO holds the latest step.
            scannedHotspot.setStatus(1);
            HotspotProcessedDAO.save(scannedHotspot);
        }

        @Override
        public void onHotspotScanStop(Hotspot scannedHotspot) {
            LogUtils.debug(this, String.format("onHotspotScanStop %s", scannedHotspot.toString()));
            scannedHotspot.setStatus(2);
            HotspotProcessedDAO.save(scannedHotspot);
        }
    }

    /**
     * Background scan: runs only when Wi-Fi may be used and is not already connected, collects
     * scanned hotspots and free zones, and at stop records the scan time, locates, notifies, and
     * restores Wi-Fi to off if it was off.
     */
    public class BackgroundScanCommand extends Command implements OnScannerListener {
        private Scanner scanner;
        private Context context;
        private WifiManager myWiFiManager;
        private List<Hotspot> hotspotList;
        /**
         * Set in execute only on the scan path; read in onStopScanner.
         */
        private Boolean needPowerOfWifiAfterScan = false;
        /**
         * Recreated on each scan run; as a set it holds each free zone once, by Hotspot equality.
         */
        private Set<Hotspot> freezoneToNotify;

        @Override
        public boolean execute(Context context) {
            this.context = context;

            // Defaults to false, so without the preference a disabled Wi-Fi does not block the
            // scan.
            boolean dontTurnOnWifi = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "PREF_NOT_TURN_ON_WIFI", false);

            // Taken from the service, not from the context passed in.
            myWiFiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            // Wi-Fi on: scan. Wi-Fi off with the preference false: scan. Wi-Fi off with the
            // preference true: log and skip.
            if (myWiFiManager.isWifiEnabled() || !dontTurnOnWifi) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // only scan while wifi is not already connected
                if (mWifi == null || !mWifi.isConnectedOrConnecting()) {

                    // Read before the scan request; if Wi-Fi is off at this point, it is switched
                    // off again once the scanner stops.
                    needPowerOfWifiAfterScan = !myWiFiManager.isWifiEnabled();

                    myWiFiManager.startScan();

                    //not waiting the call back using a artificial method
                    try {
                        // wait needs this object's monitor, hence the synchronized block; it
                        // returns after up to 3000 ms, or sooner on notify or an interrupt.
                        synchronized (this) {
                            wait(3000);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the command goes on to build and start the
                        // scanner.
                        e.printStackTrace();
                    }

                    // A new list on each run, so hotspots from an earlier run are not counted
                    // again.
                    hotspotList = Collections.synchronizedList(new ArrayList<Hotspot>());

                    freezoneToNotify = new HashSet<Hotspot>();

                    Boolean onlyStrong = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                            "PREF_TEST_ONLY_STRONG_SIGNAL", false);
                    // Same filter as the foreground scan but with a limit of 60 hotspots.
                    scanner = new Scanner(context, new DefaultFilterHotspot(60, onlyStrong, context)); //default is 60 hotspots
                    if (scanner != null) {
                        scanner.setScannerListener(this);
                        scanner.start();
                    }

                }
            } else {
                LogUtils.debug(this, "Wifi off, not allow turn on");
            }

            // Returns true whether or not a scan was started.
            return true;
        }

        @Override
        public void cancel() {
            LogUtils.debug(this, "cancel");
            // Unlike ScanCommand, no cancelled flag is kept; onStopScanner treats an interrupted
            // scan like a finished one.
            if (scanner != null) {
                scanner.interrupt();
            }
        }

        @Override
        public void onScannerResultsAvailable(List<Hotspot> availableHotspots) {
            /*
            Nothing todo here
             */
        }

        @Override  
        public void onStartScanner() {
            LogUtils.debug(this, "Background: onStartScanner");
        }

        @Override
        public void onStopScanner(Hotspot reconnectedHotspot) {
            LogUtils.debug(this, "Background: onStopScanner");
            
            // Stored before locating, so the time is saved even if locating or notifying fails
            // later.
            PreferenceUtils.setLastTimeScan(System.currentTimeMillis());

            // May be null when the manager, context or scan results are missing;
            // notifyIfHaveFreezone then skips the locator broadcast.
            LocatorBundle locatorBundle = discoverLocationByWifi();
            notifyIfHaveFreezone(locatorBundle);

            // freezoneToNotify is not cleared here; it is replaced on the next execute.
            hotspotList.clear();

            // True only when Wi-Fi was off before startScan, so Wi-Fi the user had on is left on.
            if (needPowerOfWifiAfterScan) {
                LogUtils.debug(this, "Background: power off wifi after test");
                myWiFiManager.setWifiEnabled(false);
            }
        }

        @Override
        public void onHotspotsFinished() {
            LogUtils.debug(this, "Background: onHotspotsFinished"); 
            
        }

        @Override
        public void onStartLastHotspotScan(Hotspot hotspot) {
            LogUtils.debug(this, String.format("onStartLastHotspotScan %s", hotspot.toString()));
        }

        @Override
        public void onStopLastHotspotScan(Hotspot hotspot) {
            LogUtils.debug(this, String.format("onStopLastHotspotScan %s", hotspot.toString()));
        }

        @Override
        public void onHotspotScanStart(Hotspot scannedHotspot) {
            LogUtils.debug(this, String.format("onHotspotScanStart %s", scannedHotspot.toString()));
        }

        @Override
        public void onHotspotScanStop(Hotspot scannedHotspot) {
            // Every stopped hotspot is collected, free zone or not.
            hotspotList.add(scannedHotspot);

            boolean newFreezone = false;
            if (scannedHotspot.isFreezone()) {
                // Set.add returns false for a free zone already collected in this run, so a repeat
                // does not set newFreezone.
                newFreezone = freezoneToNotify.add(scannedHotspot);
            }


            // An event is saved only by the stop that first collects a free zone.
            if (newFreezone) {
                ORWELL.saveEvent(new FreeZoneBackgroundEvent(WifiScannerService.this));      
            }
            LogUtils.debug(this, String.format("onHotspotScanStop %s", scannedHotspot.toString()));
        }

        /**
         * Locates from the system's latest scan results rather than the Scanner's hotspots; when
         * the place differs from the last one it clears the already-notified flag, and because
         * this runs before notifyIfHaveFreezone a move allows a new notification in the same stop.
         */
        private LocatorBundle discoverLocationByWifi() {
            if (myWiFiManager != null && context != null) {
                List<ScanResult> list = myWiFiManager.getScanResults();
                if (list != null) {
                    LocatorBasedOnWifi locatorBasedOnWifi = new LocatorBasedOnWifi(context, false);
                    LocatorBundle locatorBundle = locatorBasedOnWifi.executeLocator(list);

                    if (!locatorBundle.isSameLocal()) {
                        PreferenceUtils.setAlreadyNotifyFreezone(false);
                    }

                    return locatorBundle;
                }
            }

            return null;
        }


        /**
         * Checks the collected free zones against the SSIDs now visible to the system scan, acts
         * on the first match only, then broadcasts the locator result whether or not a free zone
         * matched.
         */
        private void notifyIfHaveFreezone(LocatorBundle locatorBundle) {
            if (CollectionUtils.isNotEmpty(freezoneToNotify)) {
                // Sized to the free-zone count as a capacity hint; it may grow to hold every
                // visible SSID.
                Set<String> ssidList = new HashSet<String>(freezoneToNotify.size());
                if (myWiFiManager != null) {
                    List<ScanResult> myWiFiManagerScanResults = myWiFiManager.getScanResults();
                    // With null scan results no free zone can match, but the locator broadcast
                    // below still happens.
                    if (myWiFiManagerScanResults != null) {
                        if (CollectionUtils.isNotEmpty(myWiFiManagerScanResults)) {
                            for (ScanResult result : myWiFiManagerScanResults) {
                                // Filtered the same way as getFilteredSsid so the two sides compare
                                // equal.
                                ssidList.add(WifiUtilities.filterSsid(result));
                            }
                        }

                        for (Hotspot freezone : freezoneToNotify) {
                            if (ssidList.contains(freezone.getFilteredSsid())) {
                                boolean connected = false;
                                // Defaults to false, so without the preference no connect is
                                // attempted.
                                boolean connectAuto = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                                        "PREF_CONNECT_AUTOMATIC", false);
                                if (connectAuto) {
                                    connected = freezone.connect();
                                    if (connected) {
                                        LogUtils.debug(this, "Background: Notify freezone connected auto");
                                        ConnectedAutoNotification notification = new ConnectedAutoNotification();
                                        notification.notifyNow();
                                    }
                                }

                                // With auto-connect off, or a failed connect, a notification is
                                // tried only if none was marked as sent; e.g. a free zone seen
                                // again at the same place after a notification gets none.
                                if (!connected && !PreferenceUtils.getAlreadyNotifyFreezone()) {
                                    LogUtils.debug(this, "Background: Notify freezone found");
                                    boolean notify = new AvailableNotification().notifyNow();
                                    // Time and SSID are stored only when notifyNow reports that
                                    // the notification was shown.
                                    if (notify) {
                                        PreferenceUtils.setLastNotificationFreeZoneTime(System.currentTimeMillis());
                                        PreferenceUtils.setLastNotificationFreeZone(freezone.getFilteredSsid());
                                    }
                                }

                                // At most one free zone is handled per stop, even when several are
                                // visible.
                                break;
                            }
                        }
                    }
                }
            }

            // Sent even when no free zone was found.
            if (locatorBundle != null) {
                LocatorBasedOnWifi.sendBroadCast(context, locatorBundle);
            }
        }
    }

}
