package kd.taxc.tdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：在基础模块的日期工具之上，补充本应用用到的方法
 */
public class DateUtils extends kd.taxc.bdtaxr.common.util.date.DateUtils {

	/**
	 * Parses the text with the given pattern; blank or unparsable text gives null.
	 */
	public static Date stringToDate(String dateStr, String pattern) {
		if (dateStr == null || dateStr.trim().isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(dateStr.trim());
		} catch (ParseException e) {
			return null;
		}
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
}
