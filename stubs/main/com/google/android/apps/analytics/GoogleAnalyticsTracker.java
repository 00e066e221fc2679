/*
 * Stand-in for the Google Analytics for Android v1 SDK tracker (analytics service): a plain
 * tracker that keeps its session and the hits it would send, and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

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
            pending.add("event " + category + "/" + action + "/" + label + "/" + value);
        }
    }

    public synchronized void trackPageView(String pageUrl) {
        if (accountId != null) {
            pending.add("page " + pageUrl);
        }
    }

    public synchronized boolean dispatch() {
        pending.clear();
        return accountId != null;
    }

    public synchronized void stop() {
        accountId = null;
    }
}
