package net.miridor.miridorCheckin.locatoronwifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.miridor.miridorCheckin.preference.PreferenceUtils;
import net.miridor.miridorCheckin.util.LogUtils;

/**
 * Tells places apart by the Wi-Fi networks seen there: a scan is at the same place as the run
 * before when at least half of the BSSIDs of the smaller of the two scans are in both.
 */
public class LocatorBasedOnWifi {
    public static final String LOCATOR_ACTION = "net.miridor.miridorCheckin.action.LOCATOR_ACTION";
    public static final String LOCATOR_BUNDLE_EXTRA = "LOCATOR_BUNDLE_EXTRA";

    private final Context context;
    private final boolean sendBroadcast;

    /**
     * @param sendBroadcast whether executeLocator broadcasts the place itself; the caller may send
     *                      it later with sendBroadCast.
     */
    public LocatorBasedOnWifi(Context context, boolean sendBroadcast) {
        this.context = context;
        this.sendBroadcast = sendBroadcast;
    }

    /**
     * Compares the scan with the place of the run before and remembers it as the place for the
     * next run.
     */
    public LocatorBundle executeLocator(List<ScanResult> scanResults) {
        Set<String> bssids = new HashSet<String>();
        for (ScanResult scanResult : scanResults) {
            bssids.add(scanResult.BSSID);
        }

        Set<String> lastBssids = PreferenceUtils.getLastLocalBssids();
        Set<String> common = new HashSet<String>(bssids);
        common.retainAll(lastBssids);
        int smaller = Math.min(bssids.size(), lastBssids.size());
        boolean sameLocal = smaller > 0 && common.size() * 2 >= smaller;
        LogUtils.debug(this, String.format("%d networks, %d in common with the last place: same local %s", bssids.size(), common.size(), sameLocal));

        PreferenceUtils.setLastLocalBssids(bssids);

        LocatorBundle locatorBundle = new LocatorBundle(new ArrayList<String>(bssids), sameLocal);
        if (sendBroadcast) {
            sendBroadCast(context, locatorBundle);
        }
        return locatorBundle;
    }

    public static void sendBroadCast(Context context, LocatorBundle locatorBundle) {
        Intent intent = new Intent(LOCATOR_ACTION);
        intent.putExtra(LOCATOR_BUNDLE_EXTRA, locatorBundle);
        context.sendBroadcast(intent);
    }
}
