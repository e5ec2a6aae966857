package kd.taxc.tdm.formplugin.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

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
}
