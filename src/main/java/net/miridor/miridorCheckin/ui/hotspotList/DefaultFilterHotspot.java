/*
 * filter reads the scan once and keeps, for each name that passes the open, non-empty and signal
 * tests, the access point with the highest level, in a LinkedHashMap that holds first-seen order.
 * Those winners are sorted by level, highest first, cut to maxHotspots and wrapped in Hotspot
 * objects with the context. A null scan list gives an empty result.
 */
package net.miridor.miridorCheckin.ui.hotspotList;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.miridor.miridorCheckin.entities.Hotspot;
import net.miridor.miridorCheckin.wifiengine.WifiUtilities;

/**
 * Picks the hotspots a scan tests: open networks with a name, the strongest access point of each
 * name, strongest first, at most maxHotspots; with onlyStrongSignal, only those of signal level 3
 * or more out of 5.
 */
public class DefaultFilterHotspot {
    /**
     * calculateSignalLevel maps the RSSI onto levels 0 to 4 when given 5 levels, so a threshold of
     * 3 keeps only the two highest levels.
     */
    private static final int SIGNAL_LEVELS = 5;
    private static final int STRONG_SIGNAL_LEVEL = 3;

    private final int maxHotspots;
    /**
     * It is unboxed when filter tests it, so it must not be null.
     */
    private final Boolean onlyStrongSignal;
    private final Context context;

    public DefaultFilterHotspot(int maxHotspots, Boolean onlyStrongSignal, Context context) {
        this.maxHotspots = maxHotspots;
        this.onlyStrongSignal = onlyStrongSignal;
        this.context = context;
    }

    public List<Hotspot> filter(List<ScanResult> scanResults) {
        Map<String, ScanResult> strongestBySsid = new LinkedHashMap<String, ScanResult>();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                String ssid = WifiUtilities.filterSsid(scanResult);
                boolean open = com.drabeza.wifienginev49.WifiUtilities.getNetworkSecurity(scanResult) == com.drabeza.wifienginev49.WifiSecurity.OPEN;
                boolean strong = WifiManager.calculateSignalLevel(scanResult.level, SIGNAL_LEVELS) >= STRONG_SIGNAL_LEVEL;
                if (open && !TextUtils.isEmpty(ssid) && (!onlyStrongSignal || strong)) {
                    ScanResult kept = strongestBySsid.get(ssid);
                    // The strict comparison keeps the first one seen when levels tie: for "Cafe"
                    // at -60 then -60 the first stays, while -70 then -55 puts the second in its
                    // place.
                    if (kept == null || kept.level < scanResult.level) {
                        strongestBySsid.put(ssid, scanResult);
                    }
                }
            }
        }

        List<ScanResult> sorted = new ArrayList<ScanResult>(strongestBySsid.values());
        Collections.sort(sorted, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult lhs, ScanResult rhs) {
                // Levels are negative dBm, so rhs minus lhs sorts -50 ahead of -70;
                // Collections.sort is stable, so equal levels keep first-seen order.
                return rhs.level - lhs.level;
            }
        });

        List<Hotspot> hotspots = new ArrayList<Hotspot>();
        // With 7 candidates and maxHotspots 5 the first 5 are kept; with 3 candidates all 3 are
        // kept.
        for (ScanResult scanResult : sorted.subList(0, Math.min(maxHotspots, sorted.size()))) {
            hotspots.add(new Hotspot(context, scanResult));
        }
        return hotspots;
    }
}
