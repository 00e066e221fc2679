/*
 * Collects what the engine reports during one test cycle, so that a test thread can wait for the
 * cycle's end and then assert on the whole run. The callbacks arrive on engine threads, so the
 * lists are synchronized and the two result fields are volatile. finishedCycle sets both fields
 * before it counts the latch down, so a thread returning from await sees them set.
 */
package net.miridor.miridorCheckin.core;

import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import com.drabeza.wifienginev49.CycleResultCallback;
import com.drabeza.wifienginev49.NetworkState;
import com.drabeza.wifienginev49.WifiTestCycleResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Records what a test cycle reports, for the tests. */
class CycleRecorder implements WifiTestCycleResultCallback {

    /**
     * Count of one: the first finishedCycle releases await.
     */
    final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Filled from finishedScan; empty when no scan result was reported.
     */
    final List<ScanResult> scan = Collections.synchronizedList(new ArrayList<ScanResult>());
    /**
     * SSIDs in the order the engine began testing them.
     */
    final List<String> started = Collections.synchronizedList(new ArrayList<String>());
    final List<NetworkState> tested = Collections.synchronizedList(new ArrayList<NetworkState>());
    volatile CycleResultCallback result;
    /**
     * Written before the latch opens, so they are set once await returns.
     */
    volatile List<NetworkState> networksState;

    @Override
    public void finishedScan(List<ScanResult> scanResult) {
        scan.addAll(scanResult);
    }

    @Override
    public void startingSingleTest(ScanResult scanResult) {
        started.add(scanResult.SSID);
    }

    @Override
    public void finishedSingleTest(NetworkState networkState) {
        tested.add(networkState);
    }

    @Override
    public void finishedCycle(CycleResultCallback cycleResultCallback, List<NetworkState> networksState) {
        this.result = cycleResultCallback;
        this.networksState = networksState;
        finished.countDown();
    }

    CycleRecorder await() throws InterruptedException {
        // Bounded at 60 s, so a stuck cycle fails the test instead of hanging it.
        assertTrue("the cycle did not finish", finished.await(60, TimeUnit.SECONDS));
        return this;
    }

    NetworkState tested(String ssid) {
        // Iterating a synchronized list needs the list's own lock, or an engine thread could add
        // to it mid-loop.
        synchronized (tested) {
            for (NetworkState state : tested) {
                if (ssid.equals(state.getScanResult().SSID)) {
                    // The first state recorded for this SSID; null when that SSID was never
                    // tested.
                    return state;
                }
            }
        }
        return null;
    }
}
