/*
 * Date helpers for rent-based property tax sources. Dates become LocalDate in the system zone, and
 * a lease range is split into tax periods aligned to calendar months, quarters, half years or
 * years using the pay limit codes of TaxTimePointUtils. Rent is apportioned per period, and a
 * lease range is checked for overlap against other rows.
 */
package kd.taxc.tdm.formplugin.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * 房产税源日期工具
 */
public class FcsByHireSourceInfoUtils {

    /**
     * 日期转为系统时区的 LocalDate；空日期为空
     */
    public static LocalDate date2LocalDate(Date date) {
        if (date == null) {
            return null;
        }
        // The system default zone decides the day, so the same instant can give a different date
        // on a server in another zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * type 为 start 时判断是否月初1号，为 end 时判断是否月末最后一天；其他类型或空日期为 false
     */
    public static boolean isFirstOrLastDay(String type, LocalDate date) {
        if (date == null) {
            return false;
        }
        if ("start".equals(type)) {
            return date.getDayOfMonth() == 1;
        }
        if ("end".equals(type)) {
            return date.getDayOfMonth() == date.lengthOfMonth();
        }
        return false;
    }

    /**
     * 纳税期限对应的月数：月 1、季 3、半年 6、年 12；其他为 0
     */
    private static int monthsOfLimit(String limit) {
        if (limit == null) {
            return 0;
        }
        switch (limit) {
            case TaxTimePointUtils.MONTH:
                return 1;
            case TaxTimePointUtils.SEASON:
                return 3;
            case TaxTimePointUtils.HALF_YEAR:
                return 6;
            case TaxTimePointUtils.YEAR:
                return 12;
            default:
                return 0;
        }
    }

    /**
     * 日期所在纳税期的第一天（期间按自然月、季、半年、年划分）
     */
    private static LocalDate periodStart(LocalDate date, int months) {
        // Integer division snaps to the period's first month, e.g. August with 3 months gives
        // (8-1)/3*3+1 = 7, July; with 6 it also gives July, and with 12 January.
        int firstMonth = (date.getMonthValue() - 1) / months * months + 1;
        return LocalDate.of(date.getYear(), firstMonth, 1);
    }

    /**
     * 租期覆盖的全部税款所属期，每期为"起~止"（yyyy-MM-dd）；纳税期限未知、日期为空或止早于起时为空
     */
    public static List<String> getAllSkssq(String limit, Date start, Date end) {
        int months = monthsOfLimit(limit);
        // Unlike the empty results elsewhere, these cases return null, so callers must check for
        // it.
        if (months == 0 || start == null || end == null || end.before(start)) {
            return null;
        }
        // Comparing period starts rather than the end date itself includes the period that holds
        // the end date.
        LocalDate last = periodStart(date2LocalDate(end), months);
        List<String> result = new ArrayList<>();
        // Periods are whole, not cut to the lease: a quarterly lease from mid February to early
        // August yields three periods, the first quarter through the third, each as ISO start~end
        // dates.
        for (LocalDate from = periodStart(date2LocalDate(start), months); !from.isAfter(last); from = from.plusMonths(months)) {
            result.add(from + "~" + from.plusMonths(months).minusDays(1));
        }
        return result;
    }

    /**
     * 起始日期所在月到其第一个纳税期期末的月数（含起始月）；纳税期限未知或日期为空时为 0
     */
    public static int getFirstMonthNum(String limit, Date start) {
        int months = monthsOfLimit(limit);
        if (months == 0 || start == null) {
            return 0;
        }
        LocalDate date = date2LocalDate(start);
        // E.g. quarterly with a February start: the period starts in month 1, so 1 + 3 - 2 = 2
        // months, February and March.
        return periodStart(date, months).getMonthValue() + months - date.getMonthValue();
    }

    /**
     * 每期租金 = 租金总额 / 月数 * 每期月数，保留两位；除数为 0 时为 0
     */
    public static BigDecimal getEachIncome(BigDecimal income, int months, int monthsPerPeriod) {
        if (income == null || months == 0 || monthsPerPeriod == 0) {
            return BigDecimal.ZERO;
        }
        // Multiplying before dividing rounds only once: 1000 over 7 months at 3 per period gives
        // 3000/7 = 428.57. Rounding each period means the periods can sum to slightly more or less
        // than the total.
        return income.multiply(BigDecimal.valueOf(monthsPerPeriod)).divide(BigDecimal.valueOf(months), 2, RoundingMode.HALF_UP);
    }

    /**
     * 租期不能与其他行的租期交叉（首尾日期均含）：success 为 yes，交叉时为 no 并带 msg；缺日期的行不比较
     */
    public static Map<String, Object> validDate(Date start, Date end, JSONArray others) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", "yes");
        if (start == null || end == null || others == null) {
            return result;
        }
        for (Object other : others) {
            JSONObject row = (JSONObject) other;
            Date otherStart = row.getDate("startdate");
            Date otherEnd = row.getDate("enddate");
            if (otherStart == null || otherEnd == null) {
                continue;
            }
            // Both ranges are closed, so a row ending on the same instant another begins counts as
            // crossing; the test uses full Date values including time.
            if (!start.after(otherEnd) && !otherStart.after(end)) {
                result.put("success", "no");
                result.put("msg", String.format(ResManager.loadKDString("租金收入期间%1$s至%2$s与%3$s至%4$s交叉，租金收入时间不能交叉。",
                        "FcsByHireSourceInfoUtils_0", "taxc-tdm-formplugin"), date2LocalDate(start), date2LocalDate(end),
                        date2LocalDate(otherStart), date2LocalDate(otherEnd)));
                // Stops at the first crossing, so the message names only that row.
                return result;
            }
        }
        return result;
    }

    /**
     * 日期转为 LocalDate，同 date2LocalDate
     */
    public static LocalDate getLocalDate(Date date) {
        return date2LocalDate(date);
    }
}
