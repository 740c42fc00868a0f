/*
 * Shifts dates with a Calendar in the default time zone. atTime sets the clock fields on a copy of
 * the given day and serves both day bounds, and getYearsLaterDate adds whole years; a null date
 * gives null.
 */
package kd.scmc.ccm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具，日期为空时返回空
 */
public class DateUtils {

	private DateUtils() {
	}

	/**
	 * 当天 00:00:00.000
	 */
	public static Date getStartOfDay(Date date) {
		return atTime(date, 0, 0, 0, 0);
	}

	/**
	 * 当天 23:59:59.999
	 */
	public static Date getEndOfDay(Date date) {
		return atTime(date, 23, 59, 59, 999);
	}

	public static Date getYearsLaterDate(Date date, int years) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar keeps the day valid, so a leap day plus one year lands on the last day of
		// February; a negative count moves back.
		calendar.add(Calendar.YEAR, years);
		return calendar.getTime();
	}

	private static Date atTime(Date date, int hour, int minute, int second, int millisecond) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		// Milliseconds are set as well, so the end bound ends at 999 and covers the whole last
		// second.
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar.getTime();
	}
}
