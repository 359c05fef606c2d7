package com.hp.hpl.ccs.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtility {

	/**
	 * The text read with the SimpleDateFormat pattern (English names, strict), e.g.
	 * ("yyyy-MM-dd HH:mm:ss", "2014-04-04 06:00:00"). Null text throws IllegalArgumentException,
	 * text that doesn't match throws ParseException.
	 */
	public static Timestamp string2Timestamp(String pattern, String text) throws ParseException {
		if (text == null) {
			throw new IllegalArgumentException("text is null");
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setLenient(false);
		return new Timestamp(format.parse(text.trim()).getTime());
	}
}
