package com.drabeza.wifienginev49;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Progress of a test cycle (and of a single connection). The engine calls it from its own worker
 * thread, never from the main thread.
 */
public interface WifiTestCycleResultCallback {

    void finishedScan(List<ScanResult> scanResult);

    void startingSingleTest(ScanResult scanResult);

    void finishedSingleTest(NetworkState networkState);

    void finishedCycle(CycleResultCallback cycleResultCallback, List<NetworkState> networksState);
}
