/*
 * Typed wrapper for an available-notification event. It is built either from a row loaded as a
 * plain Event or freshly from a Context, which captures the current time, location and wifi type.
 */
package net.miridor.orwell.event;

import android.content.Context;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class AvailableNotificationEvent extends Event
{

	/**
	 * Wraps a DAO result. Null passes through, so a missing row stays null for the caller.
	 */
	public static AvailableNotificationEvent valueOf(Event event)
	{
		return event == null ? null : new AvailableNotificationEvent(event);
	}

	public AvailableNotificationEvent(Event event)
	{
		super(event);
	}

	public AvailableNotificationEvent(Context context)
	{
		super(AVAILABLE_NOTIFICATION_EVENT, context);
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
