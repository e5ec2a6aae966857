// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The base module's date helpers. */
public class DateUtils {
    public static final String YYYYMM_CHINESE = "yyyy年MM月";

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return format(getFirstDateOfMonth(date), pattern);
    }

    private static Date day(Date date, boolean last) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, last ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The first day of the date's month, at midnight. */
    public static Date getFirstDateOfMonth(Date date) {
        return day(date, false);
    }

    /** The last day of the date's month, at midnight. */
    public static Date getLastDateOfMonth(Date date) {
        return day(date, true);
    }

    /** The last day of the date's month, at midnight. */
    public static Date getLastDateOfMonth1(Date date) {
        return day(date, true);
    }

    /** The last day of the date's month, at midnight. */
    public static Date getLastDateOfMonth2(Date date) {
        return day(date, true);
    }

    /** The first day of the date's year, at midnight. */
    public static Date getFirstDateOfYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDateOfMonth(date));
        c.set(Calendar.MONTH, Calendar.JANUARY);
        return c.getTime();
    }

    /** The last day of the date's year, at midnight. */
    public static Date getLastDateOfYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDateOfMonth(date));
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return c.getTime();
    }

    /** Whole days from start to end (negative when end is earlier), by calendar day. */
    public static int getDayDiff(Date start, Date end) {
        java.time.LocalDate a = start.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        java.time.LocalDate b = end.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        return (int) java.time.temporal.ChronoUnit.DAYS.between(a, b);
    }

    /** The date moved by whole months (the day kept, or the month's last day). */
    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** yyyy-MM-dd */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** yyyy-MM-dd, strictly: other text throws. */
    public static Date stringToDate2(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(String.valueOf(text));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Null when the text is blank or does not parse. */
    public static Date stringToDate2(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /** "start~end" in the pattern; a missing end gives the start alone. */
    public static String getStartToEndDate(Date start, Date end, String pattern) {
        String from = start == null ? "" : format(start, pattern);
        return end == null ? from : from + "~" + format(end, pattern);
    }

    /** Whole calendar months from the earlier date's month to the later date's month (days ignored). */
    public static int getMonthDiff(Date later, Date earlier) {
        return (getYearOfDate(later) - getYearOfDate(earlier)) * 12 + getMonthOfDate(later) - getMonthOfDate(earlier);
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /** yyyy-MM-dd; blank or other text gives null. */
    public static Date stringToDate(String text) {
        try {
            return text == null ? null : stringToDate2(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The first day of the date's quarter, at midnight. */
    public static Date getFirstDateOfSeason(Date date) {
        return getFirstDateOfMonth(addMonth(date, -((getMonthOfDate(date) - 1) % 3)));
    }

    /** The whole month or quarter (limit "month" or "season") that holds the date: startDate and endDate. */
    public static Map<String, Date> getPeriodByTaxLimit(Date date, String limit) {
        Map<String, Date> period = new HashMap<>();
        Date start = "season".equals(limit) ? getFirstDateOfSeason(date) : getFirstDateOfMonth(date);
        period.put("startDate", start);
        period.put("endDate", getLastDateOfMonth("season".equals(limit) ? addMonth(start, 2) : start));
        return period;
    }
}
