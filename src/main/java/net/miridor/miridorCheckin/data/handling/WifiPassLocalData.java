package net.miridor.miridorCheckin.data.handling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashSet;
import java.util.Set;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.data.bean.local.networks.Network;

/**
 * Everything the app keeps on the device, in the SQL store of {@link LocalDatabase}: the saved
 * networks with their keys and positions, the blacklist, the temporary configurations to delete,
 * the notification memory and the dashboard counters. Each value is read from the store on every
 * call, so a new instance on the same database sees what an older one wrote.
 */
public class WifiPassLocalData {

    private static final String LAST_BSSID_TO_NOTIFY = "last_bssid_to_notify";
    private static final String LAST_BSSID_TO_MAKE_SOUND_AND_VIB = "last_bssid_to_make_sound_and_vib";
    private static final String SSIDS_TO_DELETE = "ssids_to_delete";
    /** Start of the running connection to an open network, 0 when there is none */
    private static final String LAST_CONNECTED = "last_connected";
    private static final String TOTAL_CONNECTED = "total_connected";
    private static final String TOTAL_EVER_CONNECTED = "total_ever_connected";
    private static final String LAST_RESET_CONNECTED_TIME = "last_reset_connected_time";
    private static final String NETWORKS_CONNECTED = "networks_connected";
    private static final String NETWORKS_CONNECTED_TOTAL = "networks_connected_total";
    private static final String NETWORKS_CONNECTED_TIME_SINCE_LAST_RESET = "networks_connected_time_since_last_reset";
    private static final String ACTUAL_NETWORKS_SCANNED = "actual_networks_scanned";
    private static final String TOTAL_NETWORKS_SCANNED = "total_networks_scanned";
    private static final String NETWORKS_SCANNED_LAST_FIVE_MIN = "networks_scanned_last_five_min";
    private static final String INCREMENT_TIME_DELTA = "increment_time_delta";
    private static final String TOTAL_TIME_INCREMENT = "total_time_increment";

    private final LocalDatabase databaseSQL;
    private final Networks networks;
    private final NetworksPositions networksPositions;
    private final Blacklist blacklist;
    private final Gson gson = new Gson();

    public WifiPassLocalData(Context context) {
        this.databaseSQL = new LocalDatabase(context);
        this.networks = new Networks(databaseSQL);
        this.networksPositions = new NetworksPositions(databaseSQL, networks);
        this.blacklist = new Blacklist(databaseSQL);
    }

    public LocalDatabase getDatabaseSQL() {
        return databaseSQL;
    }

    public Networks getNetworks() {
        return networks;
    }

    public NetworksPositions getNetworksPositions() {
        return networksPositions;
    }

    public Blacklist getBlacklist() {
        return blacklist;
    }

    // Notification memory

    public void cleanLastBssidToNotify() {
        setValue(LAST_BSSID_TO_NOTIFY, null);
    }

    public void cleanLastBssidToMakeSoundAndVib() {
        setValue(LAST_BSSID_TO_MAKE_SOUND_AND_VIB, null);
    }

    /** @return true when bssid is not the one registered last; it is registered either way */
    public synchronized boolean checkIfChangedAndRegisterLastBssidToNotify(String bssid) {
        return checkIfChangedAndRegister(LAST_BSSID_TO_NOTIFY, bssid);
    }

    /** @return true when bssid is not the one registered last; it is registered either way */
    public synchronized boolean checkIfChangedAndRegisterLastBssidToMakeSoundAndVib(String bssid) {
        return checkIfChangedAndRegister(LAST_BSSID_TO_MAKE_SOUND_AND_VIB, bssid);
    }

    private boolean checkIfChangedAndRegister(String name, String bssid) {
        String last = getValue(name);
        boolean changed = (last == null) ? (bssid != null) : !last.equals(bssid);
        setValue(name, bssid);
        return changed;
    }

    // Networks and temporary configurations

    /** @return the key saved for the network of this MAC, or null */
    public String getWifiPassword(String mac) {
        Network network = networks.getNetwork(mac);
        return (network == null || network.getPassword() == null) ? null : network.getPassword().getDecodedPassword();
    }

    /** @return a new set (the caller may change it) of the SSIDs whose configurations are temporary */
    public synchronized Set<String> getSsidsToDelete() {
        String json = getValue(SSIDS_TO_DELETE);
        Set<String> ssids = null;
        if (json != null) {
            ssids = gson.fromJson(json, new TypeToken<LinkedHashSet<String>>() { }.getType());
        }
        return (ssids == null) ? new LinkedHashSet<String>() : ssids;
    }

    public synchronized void updateSsidsToDelete(Set<String> ssidsToDelete) {
        setValue(SSIDS_TO_DELETE, gson.toJson(ssidsToDelete));
    }

    // Time connected to open networks

    /**
     * The device is now joined to a network: an open one starts the count of time connected (a
     * count already running goes on); any other ends a running count.
     */
    public synchronized void setLastConnected(boolean isOpen) {
        if (isOpen) {
            if (getLong(LAST_CONNECTED, 0L) == 0L) {
                setLong(LAST_CONNECTED, System.currentTimeMillis());
            }
        } else {
            resetLastConnected(true);
        }
    }

    /**
     * Ends the running count of time connected, if any.
     *
     * @param addToTotals whether the time of the running count is added to the totals
     */
    public synchronized void resetLastConnected(boolean addToTotals) {
        long lastConnected = getLong(LAST_CONNECTED, 0L);
        if (lastConnected != 0L) {
            if (addToTotals) {
                long elapsed = Math.max(0L, System.currentTimeMillis() - lastConnected);
                setLong(TOTAL_CONNECTED, getLong(TOTAL_CONNECTED, 0L) + elapsed);
                setLong(TOTAL_EVER_CONNECTED, getLong(TOTAL_EVER_CONNECTED, 0L) + elapsed);
            }
            setLong(LAST_CONNECTED, 0L);
        }
    }

    /**
     * @param withRunning whether the running count is included
     * @return milliseconds connected to open networks since the last reset
     */
    public synchronized long getLiveTotalConnected(boolean withRunning) {
        return getLong(TOTAL_CONNECTED, 0L) + (withRunning ? running() : 0L);
    }

    /**
     * @param withRunning whether the running count is included
     * @return milliseconds ever connected to open networks
     */
    public synchronized long getLiveTotalEverConnected(boolean withRunning) {
        return getLong(TOTAL_EVER_CONNECTED, 0L) + (withRunning ? running() : 0L);
    }

    /** Time connected since the last reset goes back to zero (the total ever keeps it). */
    public synchronized void resetConnectedTime() {
        long now = System.currentTimeMillis();
        long lastConnected = getLong(LAST_CONNECTED, 0L);
        if (lastConnected != 0L) {
            setLong(TOTAL_EVER_CONNECTED, getLong(TOTAL_EVER_CONNECTED, 0L) + Math.max(0L, now - lastConnected));
            setLong(LAST_CONNECTED, now);
        }
        setLong(TOTAL_CONNECTED, 0L);
        setLong(LAST_RESET_CONNECTED_TIME, now);
    }

    /** @return when the time connected was reset last, 0 when never */
    public long getLastResetConnectedTime() {
        return getLong(LAST_RESET_CONNECTED_TIME, 0L);
    }

    /** @return the new reset time, now */
    public long resetLastResetConnectedTime() {
        long now = System.currentTimeMillis();
        setLong(LAST_RESET_CONNECTED_TIME, now);
        return now;
    }

    private long running() {
        long lastConnected = getLong(LAST_CONNECTED, 0L);
        return (lastConnected == 0L) ? 0L : Math.max(0L, System.currentTimeMillis() - lastConnected);
    }

    // Networks explored

    public Long getNetworksConnected() {
        return getLong(NETWORKS_CONNECTED, 0L);
    }

    public void setNetworksConnected(Long networksConnected) {
        setLong(NETWORKS_CONNECTED, networksConnected);
    }

    public Long getNetworksConnectedTotal() {
        return getLong(NETWORKS_CONNECTED_TOTAL, 0L);
    }

    public void setNetworksConnectedTotal(Long networksConnectedTotal) {
        setLong(NETWORKS_CONNECTED_TOTAL, networksConnectedTotal);
    }

    /**
     * The time of the last reset of the networks connected (written by
     * setTimeNetworksConnectedSinceLastReset). Before the first reset, the time of the first read.
     */
    public synchronized long getNetworksConnectedTimeSinceLastReset() {
        long time = getLong(NETWORKS_CONNECTED_TIME_SINCE_LAST_RESET, 0L);
        if (time == 0L) {
            time = System.currentTimeMillis();
            setLong(NETWORKS_CONNECTED_TIME_SINCE_LAST_RESET, time);
        }
        return time;
    }

    public void setTimeNetworksConnectedSinceLastReset(long time) {
        setLong(NETWORKS_CONNECTED_TIME_SINCE_LAST_RESET, time);
    }

    // Networks scanned

    public long getActualNetworksScanned() {
        return getLong(ACTUAL_NETWORKS_SCANNED, 0L);
    }

    public void setActualNetworksScanned(long actualNetworksScanned) {
        setLong(ACTUAL_NETWORKS_SCANNED, actualNetworksScanned);
    }

    public long getTotalNetworksScanned() {
        return getLong(TOTAL_NETWORKS_SCANNED, 0L);
    }

    public void setTotalNetworksScanned(long totalNetworksScanned) {
        setLong(TOTAL_NETWORKS_SCANNED, totalNetworksScanned);
    }

    public long getNetworksScannedLastFiveMin() {
        return getLong(NETWORKS_SCANNED_LAST_FIVE_MIN, 0L);
    }

    public void setNetworksScannedLastFiveMin(long networksScannedLastFiveMin) {
        setLong(NETWORKS_SCANNED_LAST_FIVE_MIN, networksScannedLastFiveMin);
    }

    public long getIncrementTimeDelta() {
        return getLong(INCREMENT_TIME_DELTA, 0L);
    }

    public void setIncrementTimeDelta(long incrementTimeDelta) {
        setLong(INCREMENT_TIME_DELTA, incrementTimeDelta);
    }

    public long getTotalTimeIncrement() {
        return getLong(TOTAL_TIME_INCREMENT, 0L);
    }

    public void setTotalTimeIncrement(long totalTimeIncrement) {
        setLong(TOTAL_TIME_INCREMENT, totalTimeIncrement);
    }

    // The settings table

    private long getLong(String name, long defaultValue) {
        String value = getValue(name);
        return (value == null) ? defaultValue : Long.parseLong(value);
    }

    private void setLong(String name, long value) {
        setValue(name, String.valueOf(value));
    }

    private String getValue(String name) {
        String value = null;
        Cursor cursor = databaseSQL.getReadableDatabase().query(LocalDatabase.SETTINGS, new String[] {"value"}, "name = ?", new String[] {name}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return value;
    }

    /** A null value removes the name. A failure is only logged. */
    private void setValue(String name, String value) {
        try {
            SQLiteDatabase db = databaseSQL.getWritableDatabase();
            if (value == null) {
                db.delete(LocalDatabase.SETTINGS, "name = ?", new String[] {name});
            } else {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("value", value);
                db.insertWithOnConflict(LocalDatabase.SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (SQLException e) {
            LogWifiPass.error(this, String.format("Cannot save %s", name), e);
        }
    }
}
