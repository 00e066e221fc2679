/*
 * Opens the app's SQLite file through ORMLite and hands out one shared helper, built lazily on the
 * application context. The DAO classes in this package get their ORMLite DAOs and connection
 * source from it, and the first open creates the hotspot and event tables.
 */
package net.miridor.miridorCheckin.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.entities.Hotspot;
import net.miridor.miridorCheckin.util.LogUtils;
import net.miridor.orwell.event.Event;

/**
 * The scanner's database: processed hotspots and orwell events. One instance for the process.
 */
class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "hotspot.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it has grown.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling first cannot build two helpers on the same file.
     */
    static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(WifiPass.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Hotspot.class);
            TableUtils.createTable(connectionSource, Event.class);
        } catch (SQLException e) {
            // Logged and rethrown unchecked, so opening the database fails instead of running
            // without its tables.
            LogUtils.error(this, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
