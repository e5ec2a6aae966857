/*
 * Pairs each header or column code of a financial report main table with a label and the data
 * field it reads. Both lookups match the code exactly and return an empty string when no constant
 * matches.
 */
package kd.taxc.tdm.formplugin.constant;

import kd.sdk.annotation.SdkDeprecated;
import kd.taxc.tdm.common.constant.MultiLangEnumBridge;

@SdkDeprecated
public enum MainTableFieldEnum {
    ORG("org",new MultiLangEnumBridge("编制组织：","MainTableFieldEnum_0","taxc-tdm-formplugin"),"org.number"),
    PERIOD("period",new MultiLangEnumBridge("报表期间：","MainTableFieldEnum_1","taxc-tdm-formplugin"),"skssqq"),
    TYPE("type",new MultiLangEnumBridge("报表类型：","MainTableFieldEnum_2","taxc-tdm-formplugin"),"templatetype.number"),
    ACCOUNTBOOKSTYPE("accountbookstype",new MultiLangEnumBridge("账簿类型：","MainTableFieldEnum_3","taxc-tdm-formplugin"),"accountbookstype"),
    /**
     * ITEM and ROWNUMBER have no field key, so getFieldKeyByCode returns an empty string for them
     * just as for an unknown code; their labels also lack the trailing colon the header entries
     * carry.
     */
    ITEM("item",new MultiLangEnumBridge("项目","MainTableFieldEnum_4","taxc-tdm-formplugin"),""),
    ROWNUMBER("rownumber",new MultiLangEnumBridge("行次","MainTableFieldEnum_5","taxc-tdm-formplugin"),""),
    ISADJUST("isadjust",new MultiLangEnumBridge("调整期：","MainTableFieldEnum_6","taxc-tdm-formplugin"),"isadjust"),
    ADJPERI("adjperi",new MultiLangEnumBridge("调整期间：","MainTableFieldEnum_7","taxc-tdm-formplugin"),"adjperi")

    ;
    private String code;
    private MultiLangEnumBridge bridge;
    private String fieldKey;

    MainTableFieldEnum(String code, MultiLangEnumBridge bridge, String fieldKey) {
        this.code = code;
        this.bridge = bridge;
        this.fieldKey = fieldKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * The text is produced by the bridge on each call rather than stored in the enum.
     */
    public String getDescription() {
        return this.bridge.loadKDString();
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public static String getDescByCode(String code){
        MainTableFieldEnum[] values = MainTableFieldEnum.values();
        for (MainTableFieldEnum value : values) {
            if(value.getCode().equals(code)){
                return value.getDescription();
            }
        }
        return "";
    }

    /**
     * Returns the data field key for a code, e.g. "period" gives "skssqq" and "type" gives
     * "templatetype.number".
     */
    public static String getFieldKeyByCode(String code){
        MainTableFieldEnum[] values = MainTableFieldEnum.values();
        for (MainTableFieldEnum value : values) {
            if(value.getCode().equals(code)){
                return value.getFieldKey();
            }
        }
        return "";
    }
}
