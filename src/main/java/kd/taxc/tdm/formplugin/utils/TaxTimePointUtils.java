/*
 * Pay limit codes, and the tax time point values made by appending before or after to a limit,
 * such as seasonbefore. The dropdown helpers turn both into localized combo items. The apanage
 * helpers read a territorial management record through two private maps, one from source type to
 * limit field and one from limit to declare field, and join the declared before/after value onto
 * the limit through adapter. getTaxTimeData reads the limit, then its time point, then the
 * year-end month count only for yearbefore.
 */
package kd.taxc.tdm.formplugin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;

/**
 * 纳税期限与纳税时点工具：纳税期限（按月、按季、按半年、按年）及其对应的纳税时点（期限终了前/终了后）
 */
public class TaxTimePointUtils {

    public static final String MONTH = "month";
    public static final String SEASON = "season";
    public static final String HALF_YEAR = "halfyear";
    public static final String YEAR = "year";
    public static final String BEFORE = "before";
    public static final String AFTER = "after";

    /** 纳税期限 */
    public static final List<String> TAX_PAY_LIMIT_LIST = Collections.unmodifiableList(Arrays.asList(MONTH, SEASON, HALF_YEAR, YEAR));

    /** 各季度、上下半年的申报月份，年度终了前/后的月份数 */
    public static final List<String> FIRSTQUARTER_MONTH_LIST = months(1, 3);
    public static final List<String> SECONDQUARTER_MONTH_LIST = months(4, 6);
    public static final List<String> THIRDQUARTER_MONTH_LIST = months(7, 9);
    public static final List<String> FOURTHQUARTER_MONTH_LIST = months(10, 12);
    public static final List<String> FIRST_HALFYEAR_MONTH_LIST = months(1, 6);
    public static final List<String> SECOND_HALFYEAR_MONTH_LIST = months(7, 12);
    public static final List<String> YEAR_MONTH_LIST = months(1, 12);

    /** 税源类型与属地管理中的纳税期限字段 */
    private static final Map<String, String> LIMIT_FIELDS = new HashMap<>();
    /** 纳税期限与属地管理中的申报时点字段 */
    private static final Map<String, String> DECLARE_FIELDS = new HashMap<>();

    static {
        LIMIT_FIELDS.put("fcs_price", "fcsbypricelimit");
        LIMIT_FIELDS.put("fcs_hire", "fcsbyhirelimit");
        LIMIT_FIELDS.put("tds_basic", "tdsyslimit");
        DECLARE_FIELDS.put(MONTH, "declarebymonth");
        DECLARE_FIELDS.put(SEASON, "declarebyseason");
        DECLARE_FIELDS.put(HALF_YEAR, "declarebyhalfyear");
        DECLARE_FIELDS.put(YEAR, "declarebyyeartype");
    }

    /**
     * Both bounds are inclusive: months(4, 6) gives 4, 5 and 6 as strings in an unmodifiable list.
     */
    private static List<String> months(int from, int to) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(String.valueOf(i));
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * 纳税期限的时间单位名称：月、季、半年、年
     */
    public static String getTimeTypeNameByType(String type) {
        if (MONTH.equals(type)) {
            return ResManager.loadKDString("月", "TaxTimePointUtils_0", "taxc-tdm-formplugin");
        } else if (SEASON.equals(type)) {
            return ResManager.loadKDString("季", "TaxTimePointUtils_1", "taxc-tdm-formplugin");
        } else if (HALF_YEAR.equals(type)) {
            return ResManager.loadKDString("半年", "TaxTimePointUtils_2", "taxc-tdm-formplugin");
        } else if (YEAR.equals(type)) {
            return ResManager.loadKDString("年", "TaxTimePointUtils_3", "taxc-tdm-formplugin");
        }
        // Null or unknown types give an empty name.
        return "";
    }

    /**
     * 纳税期限下拉项：按月、按季、按半年、按年
     */
    public static ArrayList<ComboItem> getTaxpaylimitPoints() {
        ArrayList<ComboItem> items = new ArrayList<>();
        for (String limit : TAX_PAY_LIMIT_LIST) {
            // The unit name fills the localized template's placeholder, so each label is the
            // template's prefix followed by the unit.
            String name = String.format(ResManager.loadKDString("按%s", "TaxTimePointUtils_4", "taxc-tdm-formplugin"), getTimeTypeNameByType(limit));
            items.add(new ComboItem(new LocaleString(name), limit));
        }
        return items;
    }

    /**
     * 纳税期限对应的纳税时点值，如 year 为 yearbefore、yearafter；未知期限为空
     */
    public static List<String> getTaxTimePointsByPayLimit(String taxPayLimit) {
        // Null or unknown limits give a new empty list, and known ones give a new two-item list
        // with before first, so callers may change the result freely.
        if (!TAX_PAY_LIMIT_LIST.contains(taxPayLimit)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(taxPayLimit + BEFORE, taxPayLimit + AFTER));
    }

    /**
     * 纳税时点名称，如 yearbefore 为“年度终了前”；不是纳税时点的值原样返回
     */
    public static String getTaxTimePointNameByValue(String value) {
        for (String limit : TAX_PAY_LIMIT_LIST) {
            // Each limit is tried in list order with both suffixes; e.g. seasonbefore matches on
            // the second limit and fills the season unit into the before template.
            if ((limit + BEFORE).equals(value)) {
                return String.format(ResManager.loadKDString("%s度终了前", "TaxTimePointUtils_5", "taxc-tdm-formplugin"), getTimeTypeNameByType(limit));
            }
            if ((limit + AFTER).equals(value)) {
                return String.format(ResManager.loadKDString("%s度终了后", "TaxTimePointUtils_6", "taxc-tdm-formplugin"), getTimeTypeNameByType(limit));
            }
        }
        // A null value gives an empty string rather than null.
        return value == null ? "" : value;
    }

    /**
     * 纳税期限对应的纳税时点下拉项
     */
    public static ArrayList<ComboItem> getTaxTimePoints(String taxPayLimit) {
        ArrayList<ComboItem> items = new ArrayList<>();
        for (String value : getTaxTimePointsByPayLimit(taxPayLimit)) {
            items.add(new ComboItem(new LocaleString(getTaxTimePointNameByValue(value)), value));
        }
        return items;
    }

    /**
     * 由纳税期限与属地管理的申报时点（before/after）得到纳税时点，如 year、before 为 yearbefore；组不成纳税时点时为空
     */
    public static String adapter(String taxPayLimit, String declareType) {
        // Null parts become empty, so e.g. season with a null declare type gives season, which is
        // not a time point, and the result is empty. A null limit always gives empty, since its
        // point list is empty.
        String value = (taxPayLimit == null ? "" : taxPayLimit) + (declareType == null ? "" : declareType);
        return getTaxTimePointsByPayLimit(taxPayLimit).contains(value) ? value : "";
    }

    /**
     * 纳税期限变化后选定的纳税时点：属地管理为该期限配置的时点在下拉项中时取之，否则取第一项，无下拉项时为空
     */
    public static String getTaxTimePointValue(List<ComboItem> comboItems, DynamicObject apanage, String taxPayLimit) {
        if (comboItems == null || comboItems.isEmpty()) {
            return "";
        }
        // The configured point is used only when the limit has a declare field and the point is
        // among the given items; a null limit is not a key, so it falls through to the first item.
        if (apanage != null && DECLARE_FIELDS.containsKey(taxPayLimit)) {
            String value = declareTimePoint(apanage, taxPayLimit);
            for (ComboItem item : comboItems) {
                if (item.getValue().equals(value)) {
                    return value;
                }
            }
        }
        return comboItems.get(0).getValue();
    }

    /**
     * 属地管理记录为该纳税期限配置的纳税时点；未知期限或组不成纳税时点时为空
     */
    private static String declareTimePoint(DynamicObject apanage, String limit) {
        // Reads the before/after value from the limit's declare field and joins it with the limit,
        // e.g. year and after give yearafter.
        return DECLARE_FIELDS.containsKey(limit) ? adapter(limit, apanage.getString(DECLARE_FIELDS.get(limit))) : "";
    }

    /**
     * 属地管理的年度终了前月份数
     */
    public static String getEndMonth(DynamicObject apanage) {
        if (apanage == null) {
            return "";
        }
        String endMonth = apanage.getString("declarebyyearlimit");
        return endMonth == null ? "" : endMonth;
    }

    /**
     * 属地管理记录给出的纳税期限（limit）、纳税时点（taxtimepoint）及年度终了前月份数（endMonth）
     * @param type 税源类型：fcs_price 从价房产、fcs_hire 从租房产、tds_basic 土地
     * @param apanage 属地管理记录
     */
    public static Map<String, String> getTaxTimeData(String type, DynamicObject apanage) {
        // Insertion order keeps the keys as limit, taxtimepoint, endMonth; a null record or
        // unknown type returns the map empty.
        Map<String, String> data = new LinkedHashMap<>();
        if (apanage == null || !LIMIT_FIELDS.containsKey(type)) {
            return data;
        }
        // The limit is stored as read, possibly null or not a known code; in that case the time
        // point and endMonth both come out empty.
        String limit = apanage.getString(LIMIT_FIELDS.get(type));
        String taxTimePoint = declareTimePoint(apanage, limit);
        data.put("limit", limit);
        data.put("taxtimepoint", taxTimePoint);
        // Only yearbefore carries the month count; every other point gets an empty endMonth.
        data.put("endMonth", StringUtils.equals(YEAR + BEFORE, taxTimePoint) ? getEndMonth(apanage) : "");
        return data;
    }
}
