/*
 * Every getter and setter gets the default SharedPreferences again through getPreferences, with
 * WifiPass.getInstance() as the Context, so all callers share one file keyed by the constants
 * below. Each setter opens its own editor and commits one key, so keys are saved one by one, never
 * as a group. The LAST_LOCAL_BSSIDS pair is read and then rewritten on each locator run; the other
 * keys here have setters only.
 */
package net.miridor.miridorCheckin.preference;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import net.miridor.miridorCheckin.WifiPass;

/**
 * What the scanner remembers between runs, in the default shared preferences.
 */
public final class PreferenceUtils {
    private static final String LAST_TIME_SCAN = "LAST_TIME_SCAN";
    private static final String ALREADY_NOTIFY_FREEZONE = "ALREADY_NOTIFY_FREEZONE";
    private static final String LAST_NOTIFICATION_FREE_ZONE_TIME = "LAST_NOTIFICATION_FREE_ZONE_TIME";
    private static final String LAST_NOTIFICATION_FREE_ZONE = "LAST_NOTIFICATION_FREE_ZONE";
    private static final String LAST_LOCAL_BSSIDS = "LAST_LOCAL_BSSIDS";

    private PreferenceUtils() {
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(WifiPass.getInstance());
    }

    public static void setLastTimeScan(long time) {
        // commit() writes to storage synchronously and blocks the calling thread until it is done;
        // its boolean result is ignored by every setter here.
        getPreferences().edit().putLong(LAST_TIME_SCAN, time).commit();
    }

    /**
     * Whether the free zone notification was shown since the last change of place.
     */
    public static boolean getAlreadyNotifyFreezone() {
        return getPreferences().getBoolean(ALREADY_NOTIFY_FREEZONE, false);
    }

    public static void setAlreadyNotifyFreezone(boolean alreadyNotify) {
        getPreferences().edit().putBoolean(ALREADY_NOTIFY_FREEZONE, alreadyNotify).commit();
    }

    public static void setLastNotificationFreeZoneTime(long time) {
        getPreferences().edit().putLong(LAST_NOTIFICATION_FREE_ZONE_TIME, time).commit();
    }

    public static void setLastNotificationFreeZone(String ssid) {
        getPreferences().edit().putString(LAST_NOTIFICATION_FREE_ZONE, ssid).commit();
    }

    /**
     * The BSSIDs seen at the place of the last locator run (empty at first).
     */
    public static Set<String> getLastLocalBssids() {
        // The set is copied into a new HashSet so the caller may change it without touching the
        // one held by SharedPreferences, which the platform says must not be modified. With no key
        // stored yet, the empty default makes the first locator run compare against zero BSSIDs,
        // so it never counts as the same place.
        return new HashSet<String>(getPreferences().getStringSet(LAST_LOCAL_BSSIDS, new HashSet<String>()));
    }

    public static void setLastLocalBssids(Set<String> bssids) {
        // The set is stored as given; the next getLastLocalBssids returns a fresh copy of it.
        getPreferences().edit().putStringSet(LAST_LOCAL_BSSIDS, bssids).commit();
    }
}
