package net.miridor.miridorCheckin.entities;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.drabeza.wifienginev49.WifiUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.listeners.OnScannerListener;
import net.miridor.miridorCheckin.ui.hotspotList.DefaultFilterHotspot;
import net.miridor.miridorCheckin.util.LogUtils;

import org.apache.commons.io.IOUtils;

/**
 * Scans, keeps the hotspots the filter picks and tests them one by one: connects to each and
 * fetches the test URLs (R.array.url_test); a hotspot whose fetch gives the expected text
 * (R.array.url_test_content) is a free zone. The configuration added for a test is removed once
 * the listener has heard of the result, and at the end it goes back to the network connected before. start() runs the whole scan on the calling thread; interrupt() from another thread stops
 * it before the next hotspot.
 */
public class Scanner {
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int CONNECT_POLL_MS = 250;

    private final Context context;
    private final DefaultFilterHotspot filterHotspot;
    private OnScannerListener scannerListener;
    private volatile boolean interrupted;

    public Scanner(Context context, DefaultFilterHotspot filterHotspot) {
        this.context = context;
        this.filterHotspot = filterHotspot;
    }

    public void setScannerListener(OnScannerListener scannerListener) {
        this.scannerListener = scannerListener;
    }

    public void interrupt() {
        interrupted = true;
    }

    public void start() {
        scannerListener.onStartScanner();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionBefore = wifiManager.getConnectionInfo();
        boolean connectedBefore = WifiUtilities.isConnected(connectionBefore);

        WifiUtilities.turnWifiOn(wifiManager);
        wifiManager.startScan();
        List<ScanResult> scanResults = wifiManager.getScanResults();

        List<Hotspot> hotspots = filterHotspot.filter(scanResults);
        scannerListener.onScannerResultsAvailable(hotspots);

        boolean switched = false;
        for (int i = 0; i < hotspots.size() && !interrupted; i++) {
            Hotspot hotspot = hotspots.get(i);
            boolean last = i == hotspots.size() - 1;
            if (last) {
                scannerListener.onStartLastHotspotScan(hotspot);
            }
            scannerListener.onHotspotScanStart(hotspot);

            switched = true;
            hotspot.setFreezone(test(wifiManager, hotspot));

            scannerListener.onHotspotScanStop(hotspot);
            if (last) {
                scannerListener.onStopLastHotspotScan(hotspot);
            }
            if (hotspot.getNetworkId() != -1) {
                wifiManager.removeNetwork(hotspot.getNetworkId());
            }
        }
        if (!interrupted) {
            scannerListener.onHotspotsFinished();
        }

        Hotspot reconnected = null;
        if (switched && connectedBefore) {
            reconnected = reconnect(wifiManager, connectionBefore, scanResults);
        }
        scannerListener.onStopScanner(reconnected);
    }

    private boolean test(WifiManager wifiManager, Hotspot hotspot) {
        boolean freezone = false;
        if (hotspot.connect() && waitForConnection(wifiManager, hotspot.getBssid(), true)) {
            freezone = checkInternet();
        }
        LogUtils.debug(this, String.format("%s free zone: %s", hotspot.getFilteredSsid(), freezone));
        return freezone;
    }

    /**
     * Back to the network connected before the tests; answers it as a hotspot when it is in the
     * scan, else null.
     */
    private Hotspot reconnect(WifiManager wifiManager, WifiInfo connectionBefore, List<ScanResult> scanResults) {
        Hotspot reconnected = null;
        if (wifiManager.enableNetwork(connectionBefore.getNetworkId(), true)
                && waitForConnection(wifiManager, connectionBefore.getBSSID(), false) && scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                if (scanResult.BSSID.equals(connectionBefore.getBSSID())) {
                    reconnected = new Hotspot(context, scanResult);
                }
            }
        }
        return reconnected;
    }

    /** An interrupt ends the wait only when interruptible: going back after a cancel still waits. */
    private boolean waitForConnection(WifiManager wifiManager, String bssid, boolean interruptible) {
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        boolean connected = false;
        while (!connected && !(interruptible && interrupted) && System.currentTimeMillis() < end) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            connected = WifiUtilities.isConnected(wifiInfo) && bssid.equals(wifiInfo.getBSSID());
            if (!connected) {
                try {
                    Thread.sleep(CONNECT_POLL_MS);
                } catch (InterruptedException e) {
                    LogUtils.error(this, e);
                }
            }
        }
        return connected;
    }

    /**
     * True when any test URL answers with its expected text.
     */
    private boolean checkInternet() {
        String[] urls = context.getResources().getStringArray(R.array.url_test);
        String[] urlsContent = context.getResources().getStringArray(R.array.url_test_content);
        int connTimeout = Integer.valueOf(context.getString(R.string.conn_timeout_millis_internet_test));
        int socketTimeout = Integer.valueOf(context.getString(R.string.socket_timeout_millis_internet_test));
        boolean valid = false;
        for (int i = 0; i < urls.length && !valid; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[i]).openConnection();
                connection.setConnectTimeout(connTimeout);
                connection.setReadTimeout(socketTimeout);
                try {
                    InputStream in = connection.getInputStream();
                    String answer = IOUtils.toString(in, "UTF-8");
                    valid = answer.toLowerCase().contains(urlsContent[i].toLowerCase());
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                LogUtils.debug(this, String.format("no internet through %s: %s", urls[i], e));
            }
        }
        return valid;
    }
}
