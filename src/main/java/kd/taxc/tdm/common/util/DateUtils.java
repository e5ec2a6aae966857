package kd.taxc.tdm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：在基础模块的日期工具之上，补充本应用用到的方法
 */
public class DateUtils extends kd.taxc.bdtaxr.common.util.date.DateUtils {

	/**
	 * The base module's stringToDate2 under the name this app calls: blank or unparsable text gives null.
	 */
	public static Date stringToDate(String dateStr, String pattern) {
		return stringToDate2(dateStr, pattern);
	}

	/**
	 * Months of a lease from start to end: whole calendar months, plus one when the end's day is
	 * more than 15 days past the start's day, minus one when it is more than 15 days before it.
	 * For example 2024-01-01 to 2024-12-31 gives 12. It hides the base module's
	 * getMonthDiff(later, earlier), which takes the later date first and ignores the days.
	 */
	public static int getMonthDiff(Date start, Date end) {
		Calendar from = Calendar.getInstance();
		from.setTime(start);
		Calendar to = Calendar.getInstance();
		to.setTime(end);
		int days = to.get(Calendar.DAY_OF_MONTH) - from.get(Calendar.DAY_OF_MONTH);
		int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
		return months + (days > 15 ? 1 : days < -15 ? -1 : 0);
	}

	/**
	 * The date moved by the given number of days (negative goes back).
	 */
	public static Date addDay(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * True when the time is after the start and not after the end; a null end is open.
	 */
	public static boolean isEffectiveDate(Date nowTime, Date startTime, Date endTime) {
		if (nowTime == null || startTime == null) {
			return false;
		}
		return nowTime.after(startTime) && (endTime == null || !nowTime.after(endTime));
	}

	/**
	 * The last moment (23:59:59.999) of the season of the date.
	 */
	public static Date getLastDateOfSeason(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(trunc(date));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3 + 2);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MILLISECOND, -1);
		return cal.getTime();
	}

	/**
	 * The date with its time of day cut off.
	 */
	public static Date trunc(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
