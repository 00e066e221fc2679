package net.miridor.miridorCheckin.data.handling;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.miridor.miridorCheckin.LogWifiPass;

/**
 * The local SQL store. Its schema ships here:
 * - settings: one value (as text) per name, for counters, times and the small lists;
 * - networks: the networks saved locally (with their keys), one JSON record per MAC;
 * - positions: the positions of the networks, one JSON record per MAC, and whether they wait for
 *   the upload;
 * - blacklist: per MAC, how many tests found no direct Internet.
 */
public class LocalDatabase extends SQLiteOpenHelper {

    public static final String NAME = "local_data.db";
    private static final int VERSION = 1;

    static final String SETTINGS = "settings";
    static final String NETWORKS = "networks";
    static final String POSITIONS = "positions";
    static final String BLACKLIST = "blacklist";

    public LocalDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogWifiPass.info(this, "Creating the local database");
        db.execSQL("CREATE TABLE " + SETTINGS + " (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE " + NETWORKS + " (mac TEXT PRIMARY KEY, network TEXT NOT NULL, updated_time INTEGER)");
        db.execSQL("CREATE TABLE " + POSITIONS + " (mac TEXT PRIMARY KEY, positions TEXT NOT NULL, need_upload INTEGER NOT NULL, updated_time INTEGER)");
        db.execSQL("CREATE TABLE " + BLACKLIST + " (mac TEXT PRIMARY KEY, not_direct_internet INTEGER NOT NULL, updated_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far
    }
}
