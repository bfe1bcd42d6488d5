package com.evvivia.kooaba.paperboy.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static helpers for formatting dates.
 */
public final class DateUtils {

	/**
	 * The date format of HTTP headers (RFC 1123), always in GMT.
	 */
	private static final String HTTP_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**
	 * Formats a date for an HTTP header, e.g. "Tue, 15 Nov 1994 08:12:31 GMT".
	 * 
	 * @param date the date to format
	 * @return the date in the HTTP date format
	 */
	public static String formatDate(Date date) {
		// SimpleDateFormat is not thread safe, so each call gets its own.
		SimpleDateFormat format = new SimpleDateFormat(HTTP_DATE_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * Formats a date relative to now in the device's formats: only the time for a date of today,
	 * only the date otherwise.
	 * 
	 * @param date the date to format
	 * @param now the current date
	 * @param context a context for the device's formats
	 * @return the formatted date
	 */
	public static String formatDate(Calendar date, Calendar now, Context context) {
		boolean today = date.get(Calendar.YEAR) == now.get(Calendar.YEAR)
			&& date.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		java.text.DateFormat format = today ? DateFormat.getTimeFormat(context) : DateFormat.getDateFormat(context);
		return format.format(date.getTime());
	}
}
