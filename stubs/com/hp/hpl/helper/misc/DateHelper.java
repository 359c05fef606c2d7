package com.hp.hpl.helper.misc;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Stands in for the maker's helper library (com.hp.hpl.helper), which is not served anywhere;
 * written from the job server's calls. Patterns are SimpleDateFormat patterns with English
 * names, in the local time zone.
 */
public class DateHelper {

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Today at 00:00:00.000.
	 */
	public static Timestamp todayStart() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new Timestamp(calendar.getTimeInMillis());
	}

	/**
	 * The last millisecond (23:59:59.999) of the date's day.
	 */
	public static Date dayEnd(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	 * The time with amount units of the Calendar field added (e.g. Calendar.DAY_OF_YEAR, -1).
	 */
	public static Timestamp add(Timestamp time, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time.getTime());
		calendar.add(field, amount);
		return new Timestamp(calendar.getTimeInMillis());
	}

	public static int getHour24(Timestamp time) {
		return field(time, Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Timestamp time) {
		return field(time, Calendar.MINUTE);
	}

	/**
	 * The date as text; null gives null.
	 */
	public static String toString(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
	}

	public static String toString(long millis, String pattern) {
		return toString(new Date(millis), pattern);
	}

	/**
	 * The text read strictly with the pattern; text that doesn't match (or null) throws
	 * IllegalArgumentException.
	 */
	public static Timestamp toTimestamp(String text, String pattern) {
		if (text == null) {
			throw new IllegalArgumentException("text is null");
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setLenient(false);
		try {
			return new Timestamp(format.parse(text.trim()).getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException("'" + text + "' does not match '" + pattern + "'", e);
		}
	}

	private static int field(Timestamp time, int field) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time.getTime());
		return calendar.get(field);
	}
}
