/*
 * Wraps a Google Analytics tracker behind the Stats interface. Events and page views reach the
 * tracker only after start() has succeeded, outside debug mode, and once main storage is
 * available. Each send first refills the numbered custom-variable slots with app, user, device and
 * HTML version data. Every public method is synchronized and catches any Throwable, logging it
 * instead of throwing. dispatch() pushes queued hits on demand.
 */
package net.miridor.miridorCheckin.stats;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.io.server.UserStuff;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.util.LogZg;

public class GoogleAnalytics implements Stats {

    private Context context;
    private GoogleAnalyticsTracker tracker;
    private String accountId;

    /**
     * Set to true only at the end of a successful start(); every tracking call is dropped while it
     * is false.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * If getInstance throws, the error is logged and tracker stays null; dispatch() is the only
     * method that checks for that.
     */
    public GoogleAnalytics(Context context, String accountId) {
        try {
            this.context = context;
            this.tracker = GoogleAnalyticsTracker.getInstance();

            this.accountId = accountId;
        } catch (Throwable e) {
            LogZg.error("[STATS] FATAL: " + e, e);
        }
    }

    /**
     * The checks run in a fixed order: not running, then debug mode (log only), then missing
     * storage; a hit is sent only if all three pass.
     */
    public synchronized void trackEvent(String category, String action, String label, int value) {
        try {
            if (!isRunning.get()) {
                LogZg.debug(GoogleAnalytics.class, "[STATS] Trying to track event " + action + " when it is not running!");
            } else if (ZonaGratis.isDebugMode()) {
                LogZg.debug(GoogleAnalytics.class, "[STATS] Tracking action=" + action + " ; label=" + label);
            } else {
                MainStorage mStorage = ZonaGratis.getMainStorage();
                if (mStorage == null) {
                    LogZg.debug(GoogleAnalytics.class, "[MainStorage] It is not Ready yet! Inside GoogleAnalytics.trackEvent(). Skipping trackEvent().");
                } else {
                    LogZg.debug(GoogleAnalytics.class, "[STATS] MainStorage is READY! We can execute TRACK EVENT!");
                    String versionCode = ZonaGratis.getApkVersion().first;
                    // Custom-variable slots 1 to 5 are overwritten on every event, so they always
                    // describe the state at send time.
                    tracker.setCustomVar(1, "app_version_code", versionCode);
                    tracker.setCustomVar(2, "user_mobile_id", UserStuff.getUserId(context));
                    tracker.setCustomVar(3, "android_version", Build.VERSION.SDK);
                    tracker.setCustomVar(4, "device_model", Build.MODEL);
                    String htmlVersionCode = mStorage.getAppStates().getCurrentUrlVersion();
                    tracker.setCustomVar(5, "html_version_code", htmlVersionCode);
                    LogZg.debug(GoogleAnalytics.class, "[STATS] html_version_code: " + htmlVersionCode);
                    tracker.trackEvent(category, action, label, value);
                }
            }
        } catch (Throwable e) {
            LogZg.error(GoogleAnalytics.class, "[STATS] Error: " + e, e);
        }
    }

    public synchronized void trackPage(String path) {
        try {
            if (!isRunning.get()) {
                LogZg.debug(GoogleAnalytics.class, "[STATS] Trying to track page " + path + " when it is not running!");
            } else if (ZonaGratis.isDebugMode()) {
                LogZg.debug(GoogleAnalytics.class, "[STATS] Tracking page=" + path);
            } else {
                MainStorage mStorage = ZonaGratis.getMainStorage();
                if (mStorage == null) {
                    LogZg.debug(GoogleAnalytics.class, "[MainStorage] It is not Ready yet! Inside GoogleAnalytics.trackPage(). Skipping trackPage().");
                } else {
                    LogZg.debug(GoogleAnalytics.class, "[STATS] MainStorage is READY! We can execute TRACK EVENT!");
                    String versionCode = ZonaGratis.getApkVersion().first;
                    // Keeps only the last "/" segment, e.g. "a/b/12" gives "12". A value without
                    // "/" is kept whole, and an empty value gives "".
                    String[] htmlVersions = mStorage.getAppStates().getCurrentUrlVersion().split("/");
                    String htmlVersion = "";
                    if (htmlVersions.length > 0) {
                        htmlVersion = htmlVersions[htmlVersions.length - 1];
                    }
                    // Page views pack two values into some slots, e.g. version "42" with segment
                    // "12" gives "42|12". Slot 3 holds SDK and model, and slot 4 holds a fixed
                    // "?".
                    tracker.setCustomVar(1, "app_version_code", versionCode + "|" + htmlVersion);
                    tracker.setCustomVar(2, "user_mobile_id", UserStuff.getUserId(context));
                    tracker.setCustomVar(3, "android_version", Build.VERSION.SDK + "|" + Build.MODEL);
                    tracker.setCustomVar(4, "ab_test_version", "?");

                    tracker.trackPageView(path);
                }
            }

        } catch (Throwable e) {
            LogZg.error(GoogleAnalytics.class, "[STATS] Error: " + e, e);
        }
    }

    public synchronized void start() {
        try {
            // The running flag is set last, so if start or setProductVersion throws, tracking
            // stays disabled.
            tracker.start(accountId, context);

            Pair<String, String> version = ZonaGratis.getApkVersion();
            tracker.setProductVersion(version.second, version.first);
            isRunning.set(true);
        } catch (Throwable e) {
            LogZg.error(GoogleAnalytics.class, "[STATS] Error: " + e, e);
        }
    }

    public synchronized void stop() {
        try {
            // The flag is cleared before tracker.stop(), so tracking is refused even if stopping
            // throws.
            isRunning.set(false);
            tracker.stop();
        } catch (Throwable e) {
            LogZg.error(GoogleAnalytics.class, "[STATS] Error: " + e, e);
        }
    }

    @Override
    public synchronized boolean dispatch() {
        boolean success = false;
        try {
            if (tracker != null) {
                tracker.dispatch();
                success = true;
            }
        } catch (Throwable e) {
            LogZg.error(GoogleAnalytics.class, "[STATS] Error: " + e, e);
        }
        return success;
    }
}
