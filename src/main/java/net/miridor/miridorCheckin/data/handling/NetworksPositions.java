/*
 * Keeps each network's NetworkPositions as gson JSON in the positions table, one row per MAC, and
 * copies the object's need_upload flag into its own column so that pending rows can be queried
 * without parsing every record. Reads run on the caller's thread, while updatePositionInThread
 * writes on a new thread. markAsUploaded clears the flag and rewrites the row through the same
 * save, and getNetworksToUpload pairs each pending row with the network saved for it in Networks.
 */
package net.miridor.miridorCheckin.data.handling;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.data.bean.local.networks.Network;
import net.miridor.miridorCheckin.data.bean.local.networks.NetworkPositions;

/**
 * The positions of the networks, one record per MAC, and which of them wait for the upload.
 */
public class NetworksPositions {

    private final LocalDatabase database;
    /**
     * Used by getNetworksToUpload to look up the network saved for each pending MAC.
     */
    private final Networks networks;
    private final Gson gson = new Gson();

    NetworksPositions(LocalDatabase database, Networks networks) {
        this.database = database;
        this.networks = networks;
    }

    /** @return the positions kept for this MAC, or null */
    public NetworkPositions getNetworkPositions(String bssid) {
        NetworkPositions networkPositions = null;
        if (bssid != null) {
            Cursor cursor = database.getReadableDatabase().query(LocalDatabase.POSITIONS, new String[] {"positions"}, "mac = ?", new String[] {bssid}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    networkPositions = gson.fromJson(cursor.getString(0), NetworkPositions.class);
                }
            } finally {
                cursor.close();
            }
        }
        return networkPositions;
    }

    /** Saves the positions under their MAC on a new thread; a failure is only logged. */
    public void updatePositionInThread(final NetworkPositions networkPositions) {
        // The save runs on a new thread named UpdatePosition, so this returns before the row is
        // written, and separate calls run in no fixed order relative to each other.
        new Thread(new Runnable() {
            @Override
            public void run() {
                save(networkPositions);
            }
        }, "UpdatePosition").start();
    }

    /**
     * @return each network whose positions wait for the upload, with those positions; positions of
     *         a network not saved locally are left out
     */
    public List<Pair<Network, NetworkPositions>> getNetworksToUpload() {
        List<Pair<Network, NetworkPositions>> toUpload = new ArrayList<Pair<Network, NetworkPositions>>();
        // save stores the flag as 1 or 0, so matching the text 1 selects the pending rows.
        Cursor cursor = database.getReadableDatabase().query(LocalDatabase.POSITIONS, new String[] {"positions"}, "need_upload = ?", new String[] {"1"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                NetworkPositions networkPositions = gson.fromJson(cursor.getString(0), NetworkPositions.class);
                Network network = networks.getNetwork(networkPositions.getMac());
                // A pending record whose MAC has no row in the networks table is skipped here but
                // keeps need_upload set, so it comes back on every later call.
                if (network != null) {
                    toUpload.add(new Pair<Network, NetworkPositions>(network, networkPositions));
                }
            }
        } finally {
            cursor.close();
        }
        return toUpload;
    }

    public void markAsUploaded(NetworkPositions networkPositions) {
        // The flag is cleared on the object first so that save writes 0 to need_upload; the
        // caller's object is changed as well.
        networkPositions.setNeedUpload(false);
        save(networkPositions);
    }

    private void save(NetworkPositions networkPositions) {
        ContentValues values = new ContentValues();
        values.put("mac", networkPositions.getMac());
        values.put("positions", gson.toJson(networkPositions));
        values.put("need_upload", networkPositions.isNeedUpload() ? 1 : 0);
        values.put("updated_time", networkPositions.getUpdate());
        try {
            // Both ways insertWithOnConflict can fail, a -1 result and an SQLException, are only
            // logged, so callers of save never learn that a write failed.
            if (database.getWritableDatabase().insertWithOnConflict(LocalDatabase.POSITIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                LogWifiPass.error(this, String.format("Cannot save the positions of %s", networkPositions.getMac()));
            }
        } catch (SQLException e) {
            LogWifiPass.error(this, String.format("Cannot save the positions of %s", networkPositions.getMac()), e);
        }
    }
}
