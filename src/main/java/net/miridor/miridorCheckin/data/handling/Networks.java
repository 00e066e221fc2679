/*
 * Reads and writes the locally saved networks in the networks table of LocalDatabase, storing each
 * one as gson JSON keyed by its MAC, with its updated time beside it. getNetwork and update share
 * one Gson instance, so getNetwork reads back as a Network what update wrote, and a later save for
 * the same MAC replaces the earlier row.
 */
package net.miridor.miridorCheckin.data.handling;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import net.miridor.miridorCheckin.data.bean.local.networks.Network;
import net.miridor.miridorCheckin.io.sql.DBException;

/**
 * The networks saved locally, one record per MAC.
 */
public class Networks {

    private final LocalDatabase database;
    private final Gson gson = new Gson();

    Networks(LocalDatabase database) {
        this.database = database;
    }

    /** @return the network saved for this MAC, or null (also for a null MAC) */
    public Network getNetwork(String bssid) {
        Network network = null;
        if (bssid != null) {
            // The MAC is the table's primary key, so at most one row matches and only the first
            // row is read.
            Cursor cursor = database.getReadableDatabase().query(LocalDatabase.NETWORKS, new String[] {"network"}, "mac = ?", new String[] {bssid}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    network = gson.fromJson(cursor.getString(0), Network.class);
                }
            } finally {
                cursor.close();
            }
        }
        return network;
    }

    /** Saves the network under its MAC, replacing the one saved before. */
    public void update(Network network) throws DBException {
        ContentValues values = new ContentValues();
        values.put("mac", network.getMac());
        values.put("network", gson.toJson(network));
        values.put("updated_time", network.getUpdated_time());
        long row;
        try {
            row = database.getWritableDatabase().insertWithOnConflict(LocalDatabase.NETWORKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            throw new DBException(String.format("Cannot save the network %s", network.getMac()), e);
        }
        // insertWithOnConflict reports a failed insert by returning -1 rather than throwing, so
        // that case also becomes a DBException, with no cause attached.
        if (row == -1) {
            throw new DBException(String.format("Cannot save the network %s", network.getMac()), null);
        }
    }
}
