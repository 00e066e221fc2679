package com.drabeza.wifienginev49;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One Wi-Fi scan with a timeout. The answer comes on the scanner's own thread, so the caller's
 * thread (the main thread too) is never blocked. A Scanner serves one scan.
 */
public class Scanner {

    private final Context context;
    private final WifiManager wifiManager;
    private final AtomicBoolean finished = new AtomicBoolean(true);
    private HandlerThread thread;
    private Handler handler;
    private BroadcastReceiver receiver;
    private Runnable timeout;
    private ScanResultCallback callback;

    public Scanner(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan(int timeoutMs, final ScanResultCallback callback) {
        // Set up under the lock, so a stop() from another thread waits until there is a scan to end
        synchronized (this) {
            this.callback = callback;
            thread = new HandlerThread("WifiEngineScanner");
            thread.start();
            handler = new Handler(thread.getLooper());

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (finish()) {
                        Log.d(WifiUtilities.DEBUG_TAG, "Scan results available");
                        callback.lastScanDone(wifiManager.getScanResults());
                    }
                }
            };
            timeout = new Runnable() {
                @Override
                public void run() {
                    if (finish()) {
                        Log.d(WifiUtilities.DEBUG_TAG, "Scan timeout");
                        callback.scanTimeout(wifiManager.getScanResults());
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, handler);
            handler.postDelayed(timeout, timeoutMs);
            finished.set(false);
        }

        if (!wifiManager.startScan()) {
            if (finish()) {
                callback.error("The scan could not start");
            }
        }
    }

    /** Ends a scan still waiting; its callback gets error(). */
    public void stop() {
        if (finish()) {
            callback.error("The scan was stopped");
        }
    }

    /** True only for the first caller: it owns the answer. Before startScan, false. */
    private synchronized boolean finish() {
        boolean first = finished.compareAndSet(false, true);
        if (first) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.w(WifiUtilities.DEBUG_TAG, "Scan receiver was not registered");
            }
            handler.removeCallbacks(timeout);
            thread.quitSafely();
        }
        return first;
    }
}
