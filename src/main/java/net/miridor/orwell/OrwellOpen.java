/*
 * Counts the stored open events by asking the database for the number of rows with the open event
 * code. The result is 0 if the query throws.
 */
package net.miridor.orwell;

import java.sql.SQLException;

import net.miridor.miridorCheckin.util.LogUtils;
import net.miridor.orwell.event.Event;

class OrwellOpen extends Orwell 
{
	@Override
	public long timesOpened() 
	{
		long returnValue = 0;
		try
		{
			returnValue = dao.queryBuilder().where().eq("event_id", Event.OPEN_EVENT).countOf();
		}
		catch (SQLException e) 
		{
			LogUtils.error(this, e);
		}
		return returnValue;
	}
}
