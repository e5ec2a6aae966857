/*
 * Writes a tax time point into a caller's data map based on the period type stored on a record.
 * The field named by limitTime picks monthly, quarterly, yearly or half-yearly. The matching
 * declare-by field goes through TaxTimePointUtils.adapter. The yearly case may also set an end
 * month or a default after-month.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

public class SourceInfoConstant {

    private static final String TAX_TIME_POINT = "taxtimepoint";
    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String YEAR = "year";
    private static final String HALF_YEAR = "halfyear";
    private static final String END_MONTH = "endmonth";
    private static final String AFTER_MONTH = "aftermonth";
    public static void setTaxTimePoint(Map<String, Object> data, DynamicObject
            dynamicObject, String limitTime){
        // A null period value makes the switch throw NullPointerException; unknown values hit
        // default and leave the map unchanged.
        String limitStr = dynamicObject.getString(limitTime);
        // Read before the switch, so a caller's existing after-month value is kept and not
        // overwritten by the yearly default.
        String aftermonth = (String)data.get(AFTER_MONTH);
        switch (limitStr) {
            case MONTH:
                data.put(TAX_TIME_POINT, TaxTimePointUtils.adapter(MONTH,dynamicObject.getString("declarebymonth")));
                break;
            case SEASON:
                data.put(TAX_TIME_POINT, TaxTimePointUtils.adapter(SEASON,dynamicObject.getString("declarebyseason")));
                break;
            case YEAR:
                data.put(TAX_TIME_POINT,TaxTimePointUtils.adapter(YEAR, dynamicObject.getString("declarebyyeartype")));
                // "before" copies the yearly limit into END_MONTH; "after" sets AFTER_MONTH to "1"
                // only when the map had no non-blank value; any other type adds nothing beyond the
                // time point.
                if ("before".equals(dynamicObject.getString("declarebyyeartype"))){
                    data.put(END_MONTH, dynamicObject.getString("declarebyyearlimit"));
                }else if("after".equals(dynamicObject.getString("declarebyyeartype")) && StringUtil.isBlank(aftermonth)){
                    data.put(AFTER_MONTH, "1");
                }
                break;
            case HALF_YEAR:
                data.put(TAX_TIME_POINT, TaxTimePointUtils.adapter(HALF_YEAR,dynamicObject.getString("declarebyhalfyear")));
                break;
            default:
                break;
        }
    }
}
