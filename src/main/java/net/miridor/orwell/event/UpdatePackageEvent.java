/*
 * Event for a package update, captured with the current time, last known location and wifi type
 * from the given Context.
 */
package net.miridor.orwell.event;

import android.content.Context;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class UpdatePackageEvent extends Event
{
	public UpdatePackageEvent(Context context)
	{
		super(UPDATE_PACKAGE_EVENT, context);
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
