/*
 * Stores hotspot rows keyed by BSSID through the shared DatabaseHelper. clear empties the table
 * and save inserts or replaces one row, so saving the same BSSID twice leaves a single row.
 */
package net.miridor.miridorCheckin.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import net.miridor.miridorCheckin.entities.Hotspot;
import net.miridor.miridorCheckin.util.LogUtils;

/**
 * The hotspots of the last foreground scan with their test status, one row per BSSID. Errors are
 * logged.
 */
public final class HotspotProcessedDAO {

    private HotspotProcessedDAO() {
    }

    private static Dao<Hotspot, String> getDao() {
        try {
            return DatabaseHelper.getInstance().getDao(Hotspot.class);
        } catch (SQLException e) {
            // Unlike the write methods, a failure to get the DAO is not logged here but thrown
            // unchecked to the caller.
            throw new IllegalStateException(e);
        }
    }

    public static void clear() {
        try {
            TableUtils.clearTable(DatabaseHelper.getInstance().getConnectionSource(), Hotspot.class);
        } catch (SQLException e) {
            LogUtils.error(HotspotProcessedDAO.class, e);
        }
    }

    public static void save(Hotspot hotspot) {
        try {
            getDao().createOrUpdate(hotspot);
        } catch (SQLException e) {
            LogUtils.error(HotspotProcessedDAO.class, e);
        }
    }

    /**
     * Each hotspot is saved on its own; one that fails is logged and the rest are still saved.
     */
    public static void saveAll(List<Hotspot> hotspots) {
        for (Hotspot hotspot : hotspots) {
            save(hotspot);
        }
    }
}
