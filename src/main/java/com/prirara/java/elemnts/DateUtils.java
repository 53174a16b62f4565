/*
 * Calendar helpers that read a date field and build dates with 1-based months.
 */
package com.prirara.java.elemnts;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	public static int getDateField(int field, Date date, boolean isGMTTime) {
		Calendar c = Calendar.getInstance();
		// Without the flag, the default time zone applies.
		if (isGMTTime)
			c.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.setTime(date);
		return c.get(field);
	}

	public static Date today() {
		Calendar c = Calendar.getInstance();
		return createDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
	}

	public static Date createDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar date = Calendar.getInstance();
		// clear resets milliseconds and other fields so only the given values count. Months are
		// 1-based, so 3 becomes Calendar's 2.
		date.clear();
		date.set(year, month - 1, day, hour, minute, second);
		return date.getTime();
	}
}
