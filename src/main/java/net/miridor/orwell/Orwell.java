/*
 * Records app-usage events through an ORMLite DAO and answers questions about install day and open
 * count by handing them to helper objects, an OrwellInstall for install-day queries and an
 * OrwellOpen for open counts. Each helper is created on first use, then kept in a field.
 * migrateEvents moves an install time held in shared preferences into the event table. The base
 * getTimeLastAvailableNotification returns 0, and OrwellNotification overrides it.
 */
package net.miridor.orwell;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import java.util.Calendar;
import java.util.Date;

import net.miridor.miridorCheckin.db.dao.OrwellEventDAO;
import net.miridor.miridorCheckin.util.LogUtils;
import net.miridor.orwell.event.Event;
import net.miridor.orwell.event.InstallEvent;

public class Orwell 
{
	/**
	 * Preference key for the stored install time in milliseconds; migrateEvents reads it, then
	 * removes it.
	 */
	private static final String ORWELL_INSTALL_EVENT = "ORWELL_INSTALL_EVENT";

	private OrwellInstall install;
	private OrwellOpen open;
	/**
	 * Fetched once in the constructor, so each helper subclass, being an Orwell itself, also holds
	 * its own reference and queries it directly.
	 */
	protected Dao<Event, Long> dao;
	
	public Orwell()
	{
		dao = OrwellEventDAO.getDao();
	}
	
	// Moves the install time kept in the shared preferences into the event table
	public void migrateEvents(Context context)
	{
		try
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Once the key is removed, later calls find nothing and skip the migration.
			if (preferences != null && preferences.contains(ORWELL_INSTALL_EVENT))
			{
				// The default 0 is never used here because contains was checked first.
				long installTime = preferences.getLong(ORWELL_INSTALL_EVENT, 0);
				// The constructor sets midnight of today, and setDate below replaces that with
				// midnight of the stored install day.
				InstallEvent installEvent = new InstallEvent(context);
				// Truncates to the start of the stored day in the device time zone, e.g. 15:30 on
				// some day becomes 00:00 of that day.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(installTime);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				installEvent.setDate(new Date(calendar.getTimeInMillis()));
				saveEvent(installEvent);
				// The key is removed only after saveEvent returns; if saveEvent throws, the catch
				// is reached first and the preference survives for another attempt.
				SharedPreferences.Editor edit = preferences.edit();
				edit.remove(ORWELL_INSTALL_EVENT);
				edit.commit();
			}
		}
		catch (Exception e) 
		{
			LogUtils.error(Orwell.class, e);
		}			
	}
	
	/**
	 * Returns null when OrwellInstall finds no install event.
	 */
	public Integer getInstallEventDaysOffset()
	{
		return getInstall().getInstallEventDaysOffset();
	}
	
	public Long getTimeLastAvailableNotification()
	{
		return 0l;
	}

	public boolean isNextDay()
	{
		return getInstall().isNextDay();
	}
	
	public boolean isD0() 
	{
		return getInstall().isD0();
	}
	
	public long timesOpened()
	{
		return getOpen().timesOpened();
	}
	
	public void logReturnDaysOffset(Context context)
	{
		getInstall().logReturnDaysOffset(context);
	}	
		
	public void saveEvent(Event event)
	{
		OrwellEventDAO.save(event);
	}
	
	/**
	 * Creates the helper on the first call, and returns the same instance on each later call.
	 */
	private OrwellInstall getInstall()
	{
		OrwellInstall orwellInstall;
		if(install == null)
		{
			orwellInstall = new OrwellInstall();
			install = orwellInstall;
		}
		else
		{
			orwellInstall = install;
		}
		return orwellInstall;		
	}
	
	private OrwellOpen getOpen()
	{
		OrwellOpen orwellOpen;
		if(open == null)
		{
			orwellOpen = new OrwellOpen();
			open = orwellOpen;
		}
		else
		{
			orwellOpen = open;
		}
		return orwellOpen;
	}
}
