/*
 * Install event whose date is truncated to the start of the current day in the default time zone.
 * Day offsets measured from it then count calendar days. The valueOf and copy constructor rewrap a
 * loaded row without changing its stored date.
 */
package net.miridor.orwell.event;

import android.content.Context;

import java.util.Calendar;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class InstallEvent extends Event
{

	public static InstallEvent valueOf(Event event)
	{
		return event == null ? null : new InstallEvent(event);
	}

	public InstallEvent(Event event)
	{
		super(event);
	}

	public InstallEvent(Context context)
	{
		super(INSTALL_EVENT, context);
		// The install date is kept at midnight of the install day
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Replaces the exact time the super constructor set. An install at 15:42 is stored as
		// 00:00:00.000 of that day.
		setDate(cal.getTime());
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
