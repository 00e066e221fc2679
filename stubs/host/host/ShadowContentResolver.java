/*
 * Stand-in for Android's sync manager behind ContentResolver's sync calls (a system service that
 * Robolectric does not run: there isSyncPending throws, and a sync once requested stays active for
 * ever). A shadow of android.content.ContentResolver on top of Robolectric's, registered in
 * src/test/resources/robolectric.properties: each sync requested runs as the sync manager would,
 * one after another for an account and authority, RUN_MS of the device's clock each; a sync is
 * active while it runs and pending until it starts. cancelSync drops the running and waiting ones.
 * The syncs start again for each new Application (each test).
 */
package host;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ContentResolver.class)
public class ShadowContentResolver extends org.robolectric.shadows.ShadowContentResolver {

    /** How long one sync runs (no sync adapter does the work on this host). */
    public static final long RUN_MS = 3000;

    /** The start times of the syncs requested and not ended, by account and authority. */
    private static final Map<String, List<Long>> STARTS = new HashMap<String, List<Long>>();
    private static Application owner;

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        org.robolectric.shadows.ShadowContentResolver.requestSync(account, authority, extras);
        synchronized (STARTS) {
            List<Long> starts = syncs(account, authority);
            long now = SystemClock.elapsedRealtime();
            starts.add(starts.isEmpty() ? now : Math.max(now, starts.get(starts.size() - 1) + RUN_MS));
        }
    }

    @Implementation
    protected static void cancelSync(Account account, String authority) {
        org.robolectric.shadows.ShadowContentResolver.cancelSync(account, authority);
        synchronized (STARTS) {
            syncs(account, authority).clear();
        }
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        synchronized (STARTS) {
            List<Long> starts = syncs(account, authority);
            return !starts.isEmpty() && starts.get(0) <= SystemClock.elapsedRealtime();
        }
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        synchronized (STARTS) {
            List<Long> starts = syncs(account, authority);
            return !starts.isEmpty() && starts.get(starts.size() - 1) > SystemClock.elapsedRealtime();
        }
    }

    /** The syncs of an account and authority that have not ended yet, the first one first. */
    private static List<Long> syncs(Account account, String authority) {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            STARTS.clear();
        }
        String key = account + "/" + authority;
        List<Long> starts = STARTS.get(key);
        if (starts == null) {
            starts = new ArrayList<Long>();
            STARTS.put(key, starts);
        }
        long now = SystemClock.elapsedRealtime();
        while (!starts.isEmpty() && starts.get(0) + RUN_MS <= now) {
            starts.remove(0);
        }
        return starts;
    }
}
