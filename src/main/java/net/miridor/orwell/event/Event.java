/*
 * Defines the orwell_event table row: a type code, a date, an optional position, an optional wifi
 * type and a free data string. Subclasses only fix the type code and the toString. Loaded rows
 * come back as plain Event objects and are rewrapped through the copy constructor. New events
 * capture the current time, location and wifi type from a Context.
 */
package net.miridor.orwell.event;

import android.content.Context;
import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.miridor.miridorCheckin.bo.locator.Locator;
import net.miridor.miridorCheckin.wifiengine.WifiUtilities;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@DatabaseTable(tableName = "orwell_event")
public class Event
{

	/**
	 * These codes are stored in the event_id column and are what the queries filter on, so
	 * changing a value orphans existing rows.
	 */
	public static final Integer INSTALL_EVENT = 0;

	public static final Integer OPEN_EVENT = 1;

	public static final Integer UPDATE_PACKAGE_EVENT = 2;

	public static final Integer CONNECT_EVENT = 3;

	public static final Integer FREEZONE_BACKGROUND_EVENT = 4;

	public static final Integer AVAILABLE_NOTIFICATION_EVENT = 5;

	public static final Integer FREEZONE_OPENED_AROUND_NOTIFICATION_EVENT = 6;

	/**
	 * Assigned by the database on insert; max(id) per type is used to find the latest row.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, columnName = "id")
	protected long id;

	/**
	 * The index is not unique, so a type can have many rows, and queries for the install row take
	 * the first match.
	 */
	@DatabaseField(canBeNull = false, columnName = "event_id", index = true, uniqueIndex = false)
	protected int eventId;

	@DatabaseField(canBeNull = false, columnName = "date")
	protected Date date;

	@DatabaseField(canBeNull = true, columnName = "lat")
	protected Double lat;
	
	@DatabaseField(canBeNull = true, columnName = "lon")
	protected Double lon;

	@DatabaseField(canBeNull = true, columnName = "wifi_type")
	protected Integer wifiType;

	@DatabaseField(canBeNull = true, columnName = "data")
	protected String data;

	/**
	 * Context and location have no DatabaseField, so they are not persisted and are null on loaded
	 * or copied events.
	 */
	protected Context context;

	protected Location location;

	/**
	 * No-argument constructor that ORMLite uses to build objects for loaded rows.
	 */
	public Event()
	{
	}

	/**
	 * Copies only the persisted columns, including id, so the copy still refers to the same row;
	 * the Date reference itself is shared.
	 */
	public Event(Event from)
	{
		this.id = from.id;
		this.eventId = from.getEventId();
		this.date = from.getDate();
		this.wifiType = from.getWifiType();
		this.lat = from.getLat();
		this.lon = from.getLon();
		this.data = from.getData();
	}

	protected Event(int eventId, Context context)
	{
		this.context = context;
		this.date = new Date();
		this.eventId = eventId;

		// Position is filled only when a last known location exists; otherwise lat and lon stay
		// null, which their columns allow.
		Locator locator = new Locator(context);
		location = locator.getLastKnownLocation();
		if (location != null)
		{
			this.lat = location.getLatitude();
			this.lon = location.getLongitude();
		}

		this.wifiType = WifiUtilities.getWifiType(context);
	}

	public final int getEventId()
	{
		return eventId;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public Double getLat()
	{
		return lat;
	}

	public void setLat(Double lat)
	{
		this.lat = lat;
	}

	public Double getLon()
	{
		return lon;
	}

	public void setLon(Double lon)
	{
		this.lon = lon;
	}
	
	public Integer getWifiType()
	{
		return wifiType;
	}

	public void setWifiType(Integer wifiType)
	{
		this.wifiType = wifiType;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
