package net.miridor.orwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

import net.miridor.miridorCheckin.db.dao.OrwellEventDAO;
import net.miridor.orwell.event.AvailableNotificationEvent;
import net.miridor.orwell.event.OpenEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Orwell's queries read back what was written through OrwellEventDAO into orwell_event.
 */
@RunWith(RobolectricTestRunner.class)
public class OrwellTest {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private Application app;
    private Orwell orwell;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the scanner's database is one for the process, so it outlives each test's Application
        OrwellEventDAO.getDao().deleteBuilder().delete();
        orwell = new Orwell();
    }

    @Test
    public void installTimeKeptInPreferencesMovesIntoTheTable() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putLong("ORWELL_INSTALL_EVENT", System.currentTimeMillis() - DAY_MS - 60000).commit();
        assertNull(orwell.getInstallEventDaysOffset());

        orwell.migrateEvents(app);

        assertFalse(preferences.contains("ORWELL_INSTALL_EVENT"));
        assertEquals(Integer.valueOf(1), orwell.getInstallEventDaysOffset());
        assertTrue(orwell.isNextDay());
        assertFalse(orwell.isD0());
    }

    @Test
    public void installedLateYesterdayIsTheNextDayThisMorning() {
        Calendar lastMinuteOfYesterday = Calendar.getInstance();
        lastMinuteOfYesterday.set(Calendar.HOUR_OF_DAY, 0);
        lastMinuteOfYesterday.set(Calendar.MINUTE, 0);
        lastMinuteOfYesterday.set(Calendar.SECOND, 0);
        lastMinuteOfYesterday.set(Calendar.MILLISECOND, 0);
        lastMinuteOfYesterday.add(Calendar.MINUTE, -1);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("ORWELL_INSTALL_EVENT", lastMinuteOfYesterday.getTimeInMillis()).commit();

        orwell.migrateEvents(app);

        assertEquals(Integer.valueOf(1), orwell.getInstallEventDaysOffset());
    }

    @Test
    public void opensAreCountedAndTheLastAvailableNotificationIsFound() {
        assertEquals(0, orwell.timesOpened());
        assertNull(new OrwellNotification().getTimeLastAvailableNotification());

        orwell.saveEvent(new OpenEvent(app));
        orwell.saveEvent(new OpenEvent(app));
        AvailableNotificationEvent first = new AvailableNotificationEvent(app);
        first.setDate(new Date(1000));
        orwell.saveEvent(first);
        AvailableNotificationEvent last = new AvailableNotificationEvent(app);
        last.setDate(new Date(5000));
        orwell.saveEvent(last);

        assertEquals(2, orwell.timesOpened());
        assertEquals(Long.valueOf(5000), new OrwellNotification().getTimeLastAvailableNotification());
    }
}
