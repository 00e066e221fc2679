/*
 * Typed wrapper for the event stored with the FREEZONE_OPENED_AROUND_NOTIFICATION_EVENT code. It
 * is built from a loaded Event row or fresh from a Context. The toString reflects over all fields.
 */
package net.miridor.orwell.event;

import android.content.Context;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FreezoneOpenedAroundNotificationEvent extends Event
{

	/**
	 * Returns null for a null input, so a query that finds no row can be passed straight through.
	 */
	public static FreezoneOpenedAroundNotificationEvent valueOf(Event event)
	{
		return event == null ? null : new FreezoneOpenedAroundNotificationEvent(event);
	}

	public FreezoneOpenedAroundNotificationEvent(Event event)
	{
		super(event);
	}

	public FreezoneOpenedAroundNotificationEvent(Context context)
	{
		super(FREEZONE_OPENED_AROUND_NOTIFICATION_EVENT, context);
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
