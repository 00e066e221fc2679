package net.miridor.miridorCheckin.wifiengine;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi helpers of the scanner, handed on to the engine's WifiUtilities.
 */
public final class WifiUtilities {

    private WifiUtilities() {
    }

    /**
     * The SSID without quotes or surrounding blanks (the BSSID when the SSID is null).
     */
    public static String filterSsid(ScanResult scanResult) {
        return com.drabeza.wifienginev49.WifiUtilities.filterSsid(scanResult);
    }

    /**
     * The security of the Wi-Fi network the device is connected to, as the ordinal of
     * com.drabeza.wifienginev49.WifiSecurity; null when not connected to Wi-Fi or the network is
     * not in the last scan.
     */
    public static Integer getWifiType(Context context) {
        Integer wifiType = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (com.drabeza.wifienginev49.WifiUtilities.isConnected(wifiManager.getConnectionInfo())) {
            ScanResult scanResult = com.drabeza.wifienginev49.WifiUtilities.retrieveScanResultFromConnection(context);
            if (scanResult != null) {
                wifiType = com.drabeza.wifienginev49.WifiUtilities.getNetworkSecurity(scanResult).ordinal();
            }
        }
        return wifiType;
    }
}
