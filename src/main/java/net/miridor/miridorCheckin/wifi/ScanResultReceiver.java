/*
 * Records each wifi scan into main storage. When results become available, the scan list, last
 * known user location and current time are captured on the broadcast thread. A new background
 * thread then turns each result with a BSSID into an ExtendedWifiBean and passes the whole array
 * to insertOrUpdateWifiList with false. The store step is skipped when the running mode is NOTHING
 * or main storage is not yet available.
 */
package net.miridor.miridorCheckin.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.bean.database.ExtendedWifiBean;
import net.miridor.miridorCheckin.bean.database.WifiBean;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.util.LogZg;

public class ScanResultReceiver extends BroadcastReceiver {

    private final WifiEngine wifiEngine;

    public ScanResultReceiver(WifiEngine wifiEngine) {
        super();

        this.wifiEngine = wifiEngine;
    }
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ( action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){

             // The results, location and timestamp are captured before the thread starts, so every
             // bean from one broadcast shares the same location and time.
             final List<ScanResult> scanResultList = wifiEngine.getWifiManager().getScanResults();
            final Location location = ZonaGratis.getUserLocation().getLastKnownLocation();
            final long timestamp = System.currentTimeMillis();

            // Building beans and writing to the database run on a separate named thread, not
            // inside onReceive.
            Thread updateDBWithScanResultsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ExtendedWifiBean> wifiArray = new ArrayList<ExtendedWifiBean>(scanResultList.size());

                    // Results with a null BSSID are dropped, so the stored array can be shorter
                    // than the scan list.
                    for(ScanResult sr : scanResultList) {
                        if(sr != null && sr.BSSID != null) {
                            wifiArray.add(createExtendedWifiBean(sr, location, timestamp));
                        }
                    }

                    // The beans are always built. They are discarded unstored when the mode is
                    // NOTHING or storage is null.
                    if(! ZonaGratis.getInstance().getRunningMode().equals(RunningMode.NOTHING)) {
                        MainStorage mStorage = ZonaGratis.getMainStorage();
                        if(mStorage == null) {
                            LogZg.debug(ScanResultReceiver.class, "[MainStorage] It is not Ready yet! Inside ScanResultReceiver.onReceive(). Skipping insertOrUpdateWifiList(???, false).");
                        } else {
                            mStorage
                                .getWifi()
                                .insertOrUpdateWifiList(wifiArray.toArray(new ExtendedWifiBean[wifiArray.size()]), false);
                        }
                    }
                }
            }, "UpdateDatabaseWithScanResults");
            updateDBWithScanResultsThread.start();
        }
    }

    /**
     * Without a location, latitude and longitude stay 0.0, while accuracy, speed and altitude use
     * the NO_LOCALIZATION_INFO marker.
     */
    private ExtendedWifiBean createExtendedWifiBean(ScanResult sr, Location location, long timestamp) {
        WifiBean wb = new WifiBean();

        double latitude = 0.0;
        double longitude = 0.0;
        double accuracy = ExtendedWifiBean.NO_LOCALIZATION_INFO;
        double speed = ExtendedWifiBean.NO_LOCALIZATION_INFO;
        double altitude = ExtendedWifiBean.NO_LOCALIZATION_INFO;

        if(location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            speed = location.getSpeed();
            altitude = location.getAltitude();
        }

        wb.setMac(sr.BSSID);
        wb.setSsid(sr.SSID);
        WifiSecurity wifiSecurity = WifiUtilities.getNetworkSecurity(sr);
        // The crypt type is the lower-cased enum name; for example, WPA2 becomes "wpa2".
        wb.setCrypt_type(wifiSecurity.name().toLowerCase());
        wb.setPassword("");
        wb.setLatitude(latitude);
        wb.setLongitude(longitude);
        String wifiStatus = "";
        // The status is "OPEN" only for open networks. Every other security type is stored with an
        // empty status.
        if(wifiSecurity == WifiSecurity.OPEN)
            wifiStatus = "OPEN";
        wb.setStatus(wifiStatus);
        ExtendedWifiBean ewb = new ExtendedWifiBean(wb, accuracy, speed, altitude);
        // Each bean counts as one sighting at the captured timestamp.
        ewb.setTimes_scanned(1L);
        ewb.setLast_scanned_timestamp(timestamp);

        return ewb;
    }
}
