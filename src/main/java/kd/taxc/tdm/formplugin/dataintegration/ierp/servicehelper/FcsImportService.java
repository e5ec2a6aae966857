/*
 * Validates and normalises the tax-time fields of one imported row against its tax payment period
 * (taxpaylimit). Error messages are appended to importlogs, and data is changed in place. An
 * unknown taxpaylimit adds one message and stops. Otherwise taxtimepoint must be one of the points
 * allowed for that limit. When it is, each group of dependent month fields is checked only for the
 * limit and time point that need it, and is blanked to "" in every other case.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

public class FcsImportService {
    public static final String TAX_TIME_POINT = "taxtimepoint";
    public static final String TAX_PAY_LIMIT = "taxpaylimit";

    public static void checkDataByTaxPayLimit(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs, String taxpaylimit) {
        // Shared message template: %1$s is the field label and %2$s is the value that matched no
        // combo option.
        String fieldMatchCommonMsg = ResManager.loadKDString("%1$s匹配不到下拉选项：%2$s。", "FcsImportService_1", "taxc-tdm-formplugin", new Object[0]);

        // An unknown pay limit adds one message with the raw value; no other field is checked or
        // cleared.
        if(!TaxTimePointUtils.TAX_PAY_LIMIT_LIST.contains(taxpaylimit)) {
            //纳税期限
            String fieldName = ResManager.loadKDString("纳税期限", "FcsImportService_2",  "taxc-tdm-formplugin", new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName, taxpaylimit)));
        }else {
            String taxTimePoint = (String)data.get(TAX_TIME_POINT);
            // The allowed time points depend on the pay limit. A mismatch adds one message naming
            // the period unit and the point's display name, and the dependent fields are then left
            // untouched.
            List<String> taxTimePointList = TaxTimePointUtils.getTaxTimePointsByPayLimit(taxpaylimit);
            if(!taxTimePointList.contains(taxTimePoint)) {
                String timeTypeName = TaxTimePointUtils.getTimeTypeNameByType(taxpaylimit);
                String fieldNameCh = TaxTimePointUtils.getTaxTimePointNameByValue(taxTimePoint);
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("当纳税期限=按%1$s申报时，纳税时点应当选择%1$s度终了前或者%1$s度终了后，请修改【%2$s】后重新引入。", "FcsSourceInfoImportPlugin_10", "taxc-tdm-formplugin", new Object[0]), timeTypeName, fieldNameCh)));
            }else {
                //季度申报月份
                String firstquartermonth = (String)data.get("firstquartermonth");
                String secondquartermonth = (String)data.get("secondquartermonth");
                String thirdquartermonth = (String)data.get("thirdquartermonth");
                String fourthquartermonth = (String)data.get("fourthquartermonth");
                // The month unit is appended to a shown value, so "3" is shown as "3" plus the
                // unit; a blank value is shown as an empty string.
                String monthUnit = TaxTimePointUtils.getTimeTypeNameByType(TaxTimePointUtils.MONTH);
                // Quarter months are needed only for season with seasonbefore. Each of the four
                // months is checked against its own list, so a row can add up to four messages.
                if(TaxTimePointUtils.SEASON.equals(taxpaylimit) && "seasonbefore".equals(taxTimePoint)) {
                    if(!TaxTimePointUtils.FIRSTQUARTER_MONTH_LIST.contains(firstquartermonth)) {
                        String fieldName = ResManager.loadKDString("一季度申报月份", "FcsImportService_3",  "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName, StringUtil.isBlank(firstquartermonth) ? "" : firstquartermonth + monthUnit)));
                    }
                    if(!TaxTimePointUtils.SECONDQUARTER_MONTH_LIST.contains(secondquartermonth)) {
                        String fieldName = ResManager.loadKDString("二季度申报月份", "FcsImportService_4",  "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName, StringUtil.isBlank(secondquartermonth) ? "" : secondquartermonth + monthUnit)));
                    }
                    if(!TaxTimePointUtils.THIRDQUARTER_MONTH_LIST.contains(thirdquartermonth)) {
                        String fieldName = ResManager.loadKDString("三季度申报月份", "FcsImportService_5",  "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName, StringUtil.isBlank(thirdquartermonth) ? "" : thirdquartermonth + monthUnit)));
                    }
                    if(!TaxTimePointUtils.FOURTHQUARTER_MONTH_LIST.contains(fourthquartermonth)) {
                        String fieldName = ResManager.loadKDString("四季度申报月份", "FcsImportService_6",  "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName, StringUtil.isBlank(fourthquartermonth) ? "" : fourthquartermonth + monthUnit)));
                    }
                }else {
                    // Any other combination blanks all four quarter months, so values that do not
                    // apply are not imported.
                    data.put("firstquartermonth", "");
                    data.put("secondquartermonth", "");
                    data.put("thirdquartermonth", "");
                    data.put("fourthquartermonth", "");
                }
                //终了前月份数
                String endmonth = (String)data.get("endmonth");
                // endmonth is checked only for year with yearbefore. For example, with year and
                // yearafter, an endmonth of "5" is cleared to "" and aftermonth is checked
                // instead.
                if(TaxTimePointUtils.YEAR.equals(taxpaylimit) && "yearbefore".equals(taxTimePoint)) {
                    if(!TaxTimePointUtils.YEAR_MONTH_LIST.contains(endmonth)) {
                        //个月
                        String monthsUnit = ResManager.loadKDString("个月", "FcsImportService_0",  "taxc-tdm-formplugin", new Object[0]);
                        String fieldName = ResManager.loadKDString("终了前月份数", "FcsImportService_7",  "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName, StringUtil.isBlank(endmonth) ? "" :  endmonth + monthsUnit)));
                    }
                }else {
                    data.put("endmonth", "");
                }
                //终了后月份数
                String aftermonth = (String)data.get("aftermonth");
                // aftermonth is checked only for year with yearafter, against the same
                // YEAR_MONTH_LIST used for endmonth.
                if(TaxTimePointUtils.YEAR.equals(taxpaylimit) && "yearafter".equals(taxTimePoint)) {
                    if(!TaxTimePointUtils.YEAR_MONTH_LIST.contains(aftermonth)) {
                        //个月
                        String monthsUnit = ResManager.loadKDString("个月", "FcsImportService_0",  "taxc-tdm-formplugin", new Object[0]);
                        //终了后月份数
                        String fieldName = ResManager.loadKDString("终了后月份数", "FcsImportService_10",  "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName, StringUtil.isBlank(aftermonth) ? "" : aftermonth + monthsUnit)));
                    }
                }else {
                    data.put("aftermonth", "");
                }
                //上半年申报月份
                String firsthalfmonth = (String)data.get("firsthalfmonth");
                //下半年申报月份
                String secondhalfmonth = (String)data.get("secondhalfmonth");
                // Both half-year months are checked only for the half-year limit with
                // halfyearbefore; otherwise both are blanked.
                if(TaxTimePointUtils.HALF_YEAR.equals(taxpaylimit) && "halfyearbefore".equals(taxTimePoint)) {
                    if(!TaxTimePointUtils.FIRST_HALFYEAR_MONTH_LIST.contains(firsthalfmonth)) {
                        String fieldName = ResManager.loadKDString("上半年申报月份数", "FcsImportService_8",  "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName, StringUtil.isBlank(firsthalfmonth) ? "" : firsthalfmonth + monthUnit)));
                    }
                    if(!TaxTimePointUtils.SECOND_HALFYEAR_MONTH_LIST.contains(secondhalfmonth)) {
                        String fieldName = ResManager.loadKDString("下半年申报月份数", "FcsImportService_9",  "taxc-tdm-formplugin", new Object[0]);
                        importlogs.add(new ImportLogger.ImportLog(String.format(fieldMatchCommonMsg, fieldName, StringUtil.isBlank(secondhalfmonth) ? "" : secondhalfmonth + monthUnit)));
                    }
                }else {
                    data.put("firsthalfmonth", "");
                    data.put("secondhalfmonth", "");
                }
            }
        }
    }

}
