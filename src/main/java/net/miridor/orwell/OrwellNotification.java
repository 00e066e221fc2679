/*
 * Looks up the available-notification event with the highest id and returns its date as epoch
 * milliseconds, or null when there is none.
 */
package net.miridor.orwell;

import java.sql.SQLException;

import net.miridor.orwell.event.AvailableNotificationEvent;
import net.miridor.orwell.event.Event;

public class OrwellNotification extends Orwell {
	
	@Override
	public Long getTimeLastAvailableNotification()
	{
		AvailableNotificationEvent event = null;
		try 
		{
			// The highest id is taken to be the latest event of this type.
			long lastId = dao.queryRawValue("select max(id) from " + "orwell_event" + " where event_id = " + Event.AVAILABLE_NOTIFICATION_EVENT);
			event = AvailableNotificationEvent.valueOf(dao.queryForId(lastId));
			
		} catch (SQLException e) 
		{
			e.printStackTrace();
		}
		// Stays null when the query threw or no event was found.
		Long returnValue = null;
		if(event != null)
		{
			returnValue = event.getDate().getTime();
		}
		return returnValue;
	}
	
}
