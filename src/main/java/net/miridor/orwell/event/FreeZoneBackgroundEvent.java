/*
 * Event for free-zone background activity, captured with the current time, location and wifi type
 * from the given Context.
 */
package net.miridor.orwell.event;

import android.content.Context;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class FreeZoneBackgroundEvent extends Event
{
	public FreeZoneBackgroundEvent(Context context)
	{
		super(FREEZONE_BACKGROUND_EVENT, context);
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
