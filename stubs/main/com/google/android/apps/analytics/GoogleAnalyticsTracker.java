/*
 * Stand-in for the Google Analytics for Android v1 SDK tracker (analytics service): a plain
 * tracker that keeps its session and the hits it would send; each hit and each dispatch go to the
 * log, nothing is sent anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private String accountId;
    private final List<String> pending = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
    }

    public void setProductVersion(String product, String version) {
    }

    public boolean setCustomVar(int index, String name, String value) {
        return index >= 1 && index <= 5;
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        if (accountId != null) {
            hit("event " + category + "/" + action + "/" + label + "/" + value);
        }
    }

    public synchronized void trackPageView(String pageUrl) {
        if (accountId != null) {
            hit("page " + pageUrl);
        }
    }

    private void hit(String hit) {
        pending.add(hit);
        Log.d(TAG, "hit " + hit);
    }

    public synchronized boolean dispatch() {
        Log.d(TAG, "dispatch of " + pending.size() + " hit(s) " + pending + (accountId == null ? " (not started)" : " for " + accountId));
        pending.clear();
        return accountId != null;
    }

    public synchronized void stop() {
        accountId = null;
    }
}
