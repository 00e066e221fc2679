package com.drabeza.wifienginev49;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Answer of a {@link Scanner}: exactly one of the three is called, on the scanner's own thread.
 */
public interface ScanResultCallback {

    void lastScanDone(List<ScanResult> scanResultList);

    /** No fresh results in time; the results the system still holds, if any. */
    void scanTimeout(List<ScanResult> lastScanResultIfAny);

    void error(String errorMessage);
}
