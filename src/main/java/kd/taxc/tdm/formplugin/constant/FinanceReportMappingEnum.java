/*
 * Maps each finance report type code to the entity that stores it, the field that identifies a
 * report row, the comma-separated columns to query and the columns holding amounts. The static
 * lookups scan the constants for an exact, case-sensitive type match and return null when none
 * matches, including for a null type. The select and amount lookups extend a constant's own
 * columns with the extra fields that FinanceRptBusiness.getExtFieldList reports for the same type,
 * so their results can differ from the raw getters.
 */
package kd.taxc.tdm.formplugin.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;
import kd.taxc.tdm.business.finance.FinanceRptBusiness;

@SdkDeprecated
public enum FinanceReportMappingEnum {
    //利润表 tdm_finance_lrb
    LRB("lrb","tdm_finance_lrb","reportitem.id","id,reportitem,bqje,bnljje", Arrays.asList("bqje","bnljje")),
    HBLRB("hblrb","tdm_finance_hblrb","reportitem.id","id,reportitem,bqje,bnljje", Arrays.asList("bqje","bnljje")),
    XJLLB("xjllb","tdm_finance_xjllb","reportitem.id","id,reportitem,bqje,bndljje", Arrays.asList("bqje","bndljje")),
    HBXJLLB("hbxjllb","tdm_finance_hbxjllb","reportitem.id","id,reportitem,bqje,sqje", Arrays.asList("bqje","sqje")),
    ZCFZB("zcfzb","tdm_finance_zcfzb","reportitem.id","id,reportitem,qmye,ncye", Arrays.asList("qmye","ncye")),
    HBZCFZB("hbzcfzb","tdm_finance_hbzcfzb","reportitem.id","id,reportitem,qmye,snnmye", Arrays.asList("qmye","snnmye")),
    /**
     * The select string and the amount list each carry 22 columns, 11 prefixed bn and 11 prefixed
     * sn; keep both in step when a column is added.
     */
    SYZQYBDB("syzqybdb","tdm_fanance_qybdb","reportitem.id","id,reportitem,bnsszb,bnyxg," +
            "bnyxz,bnqtqygj,bnzbgj,bnjkcg,bnqtzhqy,bnzxcb,bnyygj,bnwfplr,bnsyzqyhj,snsszb,snyxg,snyxz,snqtqygj," +
            "snzbgj,snjkcg,snqtzhqy,snzxcb,snyygj,snwfplr,snsyzqyhj",
            Arrays.asList("bnsszb","bnyxg","bnyxz","bnqtqygj","bnzbgj","bnjkcg","bnqtzhqy","bnzxcb","bnyygj","bnwfplr","bnsyzqyhj"
                    ,"snsszb","snyxg","snyxz","snqtqygj","snzbgj","snjkcg","snqtzhqy","snzxcb","snyygj","snwfplr","snsyzqyhj")),
    /**
     * Like the constant above but with 14 bn and 14 sn columns, 28 in all, again listed
     * identically in the select string and the amount list.
     */
    HBSYZQYBDB("hbsyzqybdb","tdm_fanance_hbqybdb","reportitem.id","id,reportitem,bnsszb,bnyxg," +
            "bnyxz,bnqtqygj,bnzbgj,bnjkcg,bnqtzhqy,bnzxcb,bnyygj,bnybfxzb,bnwfplr,bnxj,bnssgdqy,bnsyzqyhj," +
            "snsszb,snyxg,snyxz,snqtqygj,snzbgj,snjkcg,snqtzhqy,snzxcb,snyygj,snybfxzb,snwfplr,snxj,snssgdqy,snsyzqyhj",
            Arrays.asList("bnsszb","bnyxg","bnyxz","bnqtqygj","bnzbgj","bnjkcg","bnqtzhqy","bnzxcb","bnyygj","bnybfxzb","bnwfplr",
                    "bnxj","bnssgdqy","bnsyzqyhj" ,"snsszb","snyxg","snyxz","snqtqygj","snzbgj","snjkcg","snqtzhqy","snzxcb","snyygj",
                    "snybfxzb","snwfplr","snxj","snssgdqy","snsyzqyhj")),
    /**
     * Both attachment constants share one entity and have an empty row field, an empty select
     * string and no amount list.
     */
    BBFZ("bbfz","tdm_finance_attachment","","",null),
    HBBBFZ("hbbbfz","tdm_finance_attachment","","",null);



    private String type;//对应的rpt_type
    private String entityName;
    private String rowField;
    private String selectField;
    private List<String> amountFields;

    FinanceReportMappingEnum(String type, String entityName,String rowField,String selectField,List<String> amountFields) {
        this.type = type;
        this.entityName = entityName;
        this.rowField = rowField;
        this.selectField = selectField;
        this.amountFields = amountFields;
    }

    public static String getEntityNameByType(String type){
        FinanceReportMappingEnum[] values = FinanceReportMappingEnum.values();
        for (FinanceReportMappingEnum value : values) {
            if(value.getType().equals(type)){
                return value.getEntityName();
            }
        }
        return null;
    }

    public static String getRowFieldByType(String type){
        FinanceReportMappingEnum[] values = FinanceReportMappingEnum.values();
        for (FinanceReportMappingEnum value : values) {
            if(value.getType().equals(type)){
                return value.getRowField();
            }
        }
        return null;
    }

    public static String getSelectFieldByType(String type){
        FinanceReportMappingEnum[] values = FinanceReportMappingEnum.values();
        for (FinanceReportMappingEnum value : values) {
            if(value.getType().equals(type)){
                // Example: for "lrb" with extra fields a and b the result is
                // "id,reportitem,bqje,bnljje,a,b"; with no extra fields the base string is
                // returned as is.
                StringBuilder reportSelectField = new StringBuilder(value.getSelectField());
                List<String> subPluginSelectFields = getSubPluginAmountFieldList(type);
                if(!subPluginSelectFields.isEmpty()){
                    reportSelectField.append(',').append(String.join(",", subPluginSelectFields));
                }
                return reportSelectField.toString();
            }
        }
        return null;
    }

    public static List<String> getAmountFieldByType(String type){
        FinanceReportMappingEnum[] values = FinanceReportMappingEnum.values();
        for (FinanceReportMappingEnum value : values) {
            if(value.getType().equals(type)){
                // Builds a new list on each call, so callers can change the result without
                // touching the list held by the constant.
                List<String> allAmountFields = new ArrayList<>();
                allAmountFields.addAll(value.getAmountFields());
                List<String> subPluginAmountFields = getSubPluginAmountFieldList(type);
                if(!subPluginAmountFields.isEmpty()){
                    allAmountFields.addAll(subPluginAmountFields);
                }
                return allAmountFields;
            }
        }
        return null;
    }

    private static List<String> getSubPluginAmountFieldList(String rptType) {
        // 填充其他插件字段
        return FinanceRptBusiness.getExtFieldList(rptType);

    }

    public String getType() {
        return type;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getRowField() {
        return rowField;
    }

    public String getSelectField() {
        return selectField;
    }

    /**
     * Returns the constant's own list, not the extended one from getAmountFieldByType, and null
     * for the two attachment constants.
     */
    public List<String> getAmountFields() {
        return amountFields;
    }
}
