package net.miridor.miridorCheckin.bo;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Analytics events of the scanner, handed on to Flurry.
 */
public final class EasyTracker {

    private EasyTracker() {
    }

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        FlurryAgent.logEvent(event, parameters);
    }
}
