package com.hp.hpl.ccs.util;

import java.util.Calendar;
import java.util.Date;

public class ConverterHelper {

	/**
	 * The moment days calendar days after (before, when negative) the given time in ms.
	 */
	public static Date getSomeday(long millis, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return calendar.getTime();
	}
}
