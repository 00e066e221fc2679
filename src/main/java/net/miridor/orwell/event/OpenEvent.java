/*
 * Event for an app open; OrwellOpen counts rows with this type to get the number of times opened.
 */
package net.miridor.orwell.event;

import android.content.Context;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class OpenEvent extends Event
{
	public OpenEvent(Context context)
	{
		super(OPEN_EVENT, context);
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
