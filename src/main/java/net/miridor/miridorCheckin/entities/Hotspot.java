package net.miridor.miridorCheckin.entities;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.miridor.miridorCheckin.wifiengine.WifiUtilities;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A network seen by a scan, and the result of its test. Saved by HotspotProcessedDAO, one row per
 * BSSID; sent in broadcasts as a Serializable.
 */
@DatabaseTable(tableName = "hotspot_processed")
public class Hotspot implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true, columnName = "bssid")
    private String bssid;

    @DatabaseField(columnName = "ssid")
    private String filteredSsid;

    @DatabaseField(columnName = "level")
    private int level;

    /**
     * 0 found, 1 being tested, 2 tested (set by WifiScannerService).
     */
    @DatabaseField(columnName = "status")
    private int status;

    @DatabaseField(columnName = "freezone")
    private boolean freezone;

    /**
     * Not stored, and lost when the hotspot goes through a broadcast.
     */
    private transient Context context;
    private transient ScanResult scanResult;
    /**
     * The configuration added by the last connect, -1 before.
     */
    private transient int networkId = -1;

    /**
     * For ORMLite.
     */
    Hotspot() {
    }

    public Hotspot(Context context, ScanResult scanResult) {
        this.context = context;
        this.scanResult = scanResult;
        this.bssid = scanResult.BSSID;
        this.filteredSsid = WifiUtilities.filterSsid(scanResult);
        this.level = scanResult.level;
    }

    public String getBssid() {
        return bssid;
    }

    public String getFilteredSsid() {
        return filteredSsid;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * An open network whose internet test passed.
     */
    public boolean isFreezone() {
        return freezone;
    }

    public void setFreezone(boolean freezone) {
        this.freezone = freezone;
    }

    /**
     * Adds an open configuration for this network and asks the radio to switch to it. Answers
     * whether the radio took the request (not that the connection is up yet); false for a secured
     * network.
     */
    public boolean connect() {
        boolean connected = false;
        WifiConfiguration configuration = com.drabeza.wifienginev49.WifiUtilities.getANewConfiguration(scanResult, null);
        if (configuration != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            networkId = wifiManager.addNetwork(configuration);
            if (networkId != -1) {
                connected = wifiManager.enableNetwork(networkId, true);
            }
        }
        return connected;
    }

    int getNetworkId() {
        return networkId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
