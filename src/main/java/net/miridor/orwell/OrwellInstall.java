/*
 * Finds the first stored install event and counts the whole days from its date to now with Joda's
 * Days.daysBetween. logReturnDaysOffset reports return visits to EasyTracker, or records the
 * install event when none exists yet. isNextDay and isD0 are both derived from
 * getInstallEventDaysOffset.
 */
package net.miridor.orwell;

import android.content.Context;

import java.sql.SQLException;

import net.miridor.miridorCheckin.bo.EasyTracker;
import net.miridor.miridorCheckin.db.dao.OrwellEventDAO;
import net.miridor.miridorCheckin.util.LogUtils;
import net.miridor.miridorCheckin.util.MapBuilder;
import net.miridor.orwell.event.Event;
import net.miridor.orwell.event.InstallEvent;

import org.joda.time.DateTime;
import org.joda.time.Days;

class OrwellInstall extends Orwell 
{

	@Override
	public void logReturnDaysOffset(Context context) 
	{
		try
		{
			// When no row matches, the event comes back null and the else branch stores a new
			// install event.
			InstallEvent event = InstallEvent.valueOf(dao.queryBuilder().where().eq("event_id", Event.INSTALL_EVENT).queryForFirst());
			if(event != null)
			{
				DateTime dt1 = new DateTime(event.getDate());
				DateTime dt2 = new DateTime();
				int daysBetween = Days.daysBetween(dt1, dt2).getDays();
				// With the install dated at midnight, a call the next day at 10:00 gives 1 and
				// logs return_next_day. Three days later it gives 3, which logs
				// return_after_two_days with days "3". A same-day value of 0 logs nothing.
				if(daysBetween == 1)
				{
					EasyTracker.logEvent("return_next_day");
				}
				else if(daysBetween > 1)
				{
					EasyTracker.logEvent("return_after_two_days", new MapBuilder().put("days", String.valueOf(daysBetween)).build());
				}
				
			}
			else
			{
				// A first call records the install, dated by the InstallEvent constructor, so
				// later calls that day compute 0.
				saveEvent(new InstallEvent(context));
			}
		}
		catch (SQLException e)
		{
			LogUtils.error(this, e);
		}
	}

	@Override
	public Integer getInstallEventDaysOffset() 
	{
		Integer returnValue = null;
		InstallEvent event = null;
		try {
			// A query failure is only logged, which leaves event null and makes the result null.
			event = InstallEvent.valueOf(OrwellEventDAO.getDao().queryBuilder().where().eq("event_id", Event.INSTALL_EVENT).queryForFirst());
		} catch (SQLException e) {
			LogUtils.error(this, e);
		}
		if(event != null)
		{
			DateTime dt1 = new DateTime(event.getDate());
			DateTime dt2 = new DateTime();
			returnValue = Days.daysBetween(dt1, dt2).getDays();
		}
		return returnValue;
	}

	@Override
	public boolean isNextDay() 
	{
		boolean returnValue = false;
		Integer integer = getInstallEventDaysOffset();
		// A null offset, from no event or a failed query, yields false.
		if(integer != null && integer == 1)
		{
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public boolean isD0() 
	{
		boolean returnValue = false;
		Integer integer = getInstallEventDaysOffset();
		if(integer != null && integer == 0)
		{
			returnValue = true;
		}
		return returnValue;
	}
}
