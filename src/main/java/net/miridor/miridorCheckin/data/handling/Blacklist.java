package net.miridor.miridorCheckin.data.handling;

import android.database.Cursor;
import android.database.SQLException;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.io.sql.DBException;

/**
 * Networks whose test found no direct Internet, with how many times, so the next cycles skip
 * them until the list is cleared.
 */
public class Blacklist {

    private final LocalDatabase database;

    Blacklist(LocalDatabase database) {
        this.database = database;
    }

    /** @return how many tests of this MAC found no direct Internet (0 when none) */
    public int getNotDirectInternetCounter(String mac) {
        int counter = 0;
        Cursor cursor = database.getReadableDatabase().query(LocalDatabase.BLACKLIST, new String[] {"not_direct_internet"}, "mac = ?", new String[] {mac}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                counter = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return counter;
    }

    /** One more test of this MAC found no direct Internet. A failure is only logged. */
    public synchronized void incrementNotDirectInternetCounter(String mac) {
        try {
            database.getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + LocalDatabase.BLACKLIST + " (mac, not_direct_internet, updated_time) VALUES (?, ?, ?)",
                    new Object[] {mac, getNotDirectInternetCounter(mac) + 1, System.currentTimeMillis()});
        } catch (SQLException e) {
            LogWifiPass.error(this, String.format("Cannot blacklist %s", mac), e);
        }
    }

    public void clear() throws DBException {
        try {
            database.getWritableDatabase().delete(LocalDatabase.BLACKLIST, null, null);
        } catch (SQLException e) {
            throw new DBException("Cannot clear the blacklist", e);
        }
    }

    /** Clears the list on a new thread; a failure is only logged. */
    public void clearInThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    clear();
                } catch (DBException e) {
                    LogWifiPass.error(Blacklist.this, e);
                }
            }
        }, "ClearBlacklist").start();
    }
}
