/*
 * Gives access to the event table through the shared DatabaseHelper; save inserts each event as a
 * new row with create and never updates an existing one.
 */
package net.miridor.miridorCheckin.db.dao;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import net.miridor.miridorCheckin.util.LogUtils;
import net.miridor.orwell.event.Event;

/**
 * The orwell_event table. Errors of save are logged.
 */
public final class OrwellEventDAO {

    private OrwellEventDAO() {
    }

    /**
     * Public so that callers can run their own queries; a lookup failure is thrown as
     * IllegalStateException.
     */
    public static Dao<Event, Long> getDao() {
        try {
            return DatabaseHelper.getInstance().getDao(Event.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void save(Event event) {
        try {
            getDao().create(event);
        } catch (SQLException e) {
            LogUtils.error(OrwellEventDAO.class, e);
        }
    }
}
