package com.drabeza.wifienginev49;

import android.net.wifi.ScanResult;

/**
 * Answer of {@link WifiUtilities#retrieveScanResultFromConnectionAsync}: the scan result of the
 * joined access point, or null when it was not found.
 */
public interface ScanResultFromConnectionCallback {

    void callback(ScanResult scanResult);
}
