package net.miridor.miridorCheckin.io.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "zg" database: one made by the first version (version 1) and upgraded by MainStorage holds
 * every table and column the storage classes read, the same as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStorageUpgradeTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        new ZonaGratis().setRunningMode(RunningMode.APP);
    }

    /** The database as version 1 of the app left it: the wifi table and one app_states row. */
    private void createVersion1(final String sessionId) {
        SQLiteOpenHelper v1 = new SQLiteOpenHelper(context, "zg", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE wifi (mac TEXT PRIMARY KEY, ssid TEXT NOT NULL, status TEXT NOT NULL, password TEXT NOT NULL, "
                        + "crypt_type TEXT NOT NULL, owner_list TEXT NOT NULL, latitude REAL DEFAULT 0.0, longitude REAL DEFAULT 0.0, "
                        + "accuracy REAL DEFAULT -9999.0, speed REAL DEFAULT -9999.0, altitude REAL DEFAULT -9999.0, "
                        + "link_speed_in_mbps INT DEFAULT -9999, power_in_rssi INT DEFAULT -9999, times_scanned INT DEFAULT 0, "
                        + "last_scanned_timestamp INT DEFAULT 0, number_of_invalid_attempts INT DEFAULT 0, "
                        + "last_password_update_timestamp INT DEFAULT 0, last_attempt_timestamp INT DEFAULT 0, "
                        + "last_valid_connection_timestamp INT DEFAULT 0, already_sent_to_server INT DEFAULT 0, extra_info TEXT DEFAULT '');");
                db.execSQL("CREATE TABLE app_states (clock_server_difference_in_millis INT DEFAULT 0, "
                        + "last_synchronization_timestamp INT DEFAULT 0, session_id TEXT DEFAULT '', extra_info TEXT DEFAULT ''); ");
                ContentValues values = new ContentValues();
                values.put("clock_server_difference_in_millis", 0);
                values.put("last_synchronization_timestamp", 1700000000000L); // milliseconds, past an int
                values.put("session_id", sessionId);
                values.put("extra_info", "");
                db.insertOrThrow("app_states", null, values);
                ContentValues wifi = new ContentValues();
                wifi.put("mac", "02:00:00:00:00:03");
                wifi.put("ssid", "HomeSecure");
                wifi.put("status", "SHARED_ALL");
                wifi.put("password", "token");
                wifi.put("crypt_type", "WPA");
                wifi.put("owner_list", "");
                db.insertOrThrow("wifi", null, wifi);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        v1.getWritableDatabase();
        v1.close();
    }

    private static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        Map<String, TreeSet<String>> tables = new LinkedHashMap<String, TreeSet<String>>();
        Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ? ORDER BY name",
                new String[] { "table", "sqlite_%", "android_metadata" });
        try {
            while (names.moveToNext()) {
                TreeSet<String> columns = new TreeSet<String>();
                Cursor c = db.rawQuery("SELECT * FROM " + names.getString(0) + " LIMIT 0", null);
                try {
                    for (String column : c.getColumnNames()) {
                        columns.add(column);
                    }
                } finally {
                    c.close();
                }
                tables.put(names.getString(0), columns);
            }
        } finally {
            names.close();
        }
        return tables;
    }

    @Test
    public void version1DatabaseUpgradedHoldsEveryTableTheStorageReads() throws Exception {
        createVersion1("session-of-v1");

        MainStorage storage = new MainStorage(context);
        SQLiteDatabase db = storage.getWritableDatabase();
        assertEquals(13, db.getVersion());
        assertTrue(storage.isReady());
        Map<String, TreeSet<String>> upgraded = schema(db);
        storage.close();

        // every table the storage classes query
        for (String table : new String[] { "wifi", "app_states", "tokens_control", "connection_attempts", "history", "purchased" }) {
            assertTrue("missing table " + table, upgraded.containsKey(table));
        }

        // reads through the storage classes answer from the upgraded row (kept values and new defaults)
        storage = new MainStorage(context);
        storage.getWritableDatabase();
        assertEquals("session-of-v1", storage.getAppStates().getSessionId());
        assertEquals(1700000000000L, storage.getAppStates().getLastSyncTimestamp());
        assertEquals(0, storage.getAppStates().getTermsOfUseAlreadyAccepted());
        assertEquals("1", storage.getAppStates().getCurrentUrlVersion());
        assertEquals(1, storage.getAppStates().getSettingsService());
        assertEquals("", storage.getAppStates().getZgsAlreadyConnected());
        assertEquals(1, storage.getTokensControl().getCurrentSyncPage());
        assertEquals(-1, storage.getTokensControl().getLastIndexSync());
        assertTrue(storage.getWifi().isThisNetworkZonaGratis("02:00:00:00:00:03"));
        assertEquals("token", storage.getWifi().getPassword("02:00:00:00:00:03"));
        assertNotNull(storage.getAppStates().getAllPurchasedItems());
        storage.close();

        // a fresh install ends with the same tables and columns
        context.deleteDatabase("zg");
        MainStorage fresh = new MainStorage(context);
        SQLiteDatabase freshDb = fresh.getWritableDatabase();
        assertTrue(fresh.itWasTheFirstTime());
        assertEquals(schema(freshDb), upgraded);
        fresh.close();
    }
}
