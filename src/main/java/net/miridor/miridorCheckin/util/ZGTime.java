package net.miridor.miridorCheckin.util;

/**
 * Splits a duration in milliseconds into days, hours, minutes and seconds, e.g. 93784000 gives
 * 1 day, 2 h, 3 min and 4 s.
 */
public class ZGTime {

	private long day;
	private long hour;
	private long minute;
	private long second;

	public void setMilliseconds(long milliseconds) {
		long seconds = milliseconds / 1000;
		day = seconds / (24 * 60 * 60);
		hour = (seconds / (60 * 60)) % 24;
		minute = (seconds / 60) % 60;
		second = seconds % 60;
	}

	public long getDay() {
		return day;
	}

	public long getHour() {
		return hour;
	}

	public long getMinute() {
		return minute;
	}

	public long getSecond() {
		return second;
	}
}
