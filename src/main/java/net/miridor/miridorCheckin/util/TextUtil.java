/*
 * Formats dates as "yyyy-MM-dd kk:mm:ss" in the São Paulo time zone with US symbols, rewriting
 * hour 24 as 00.
 */
package net.miridor.miridorCheckin.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TextUtil {

	private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);

	static {
		DEFAULT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
	}

	/**
	 * Synchronized because one SimpleDateFormat instance is shared, and SimpleDateFormat is not
	 * thread-safe.
	 */
	public synchronized static String dateFormat(Date date) {
		String currentDate = DEFAULT_DATE_FORMAT.format(date);
		// "kk" prints midnight as 24; only the hour field follows a space
		currentDate = currentDate.replace(" 24:", " 00:");

		return currentDate;
	}
	
}
