/*
 * Maps each risk-rule type key ("1", "2", "3") to the form id that edits that type and to a
 * localized title. Callers look a type up by its key with getEnumByKey.
 */
package kd.taxc.tdm.formplugin.element.enums;

import kd.taxc.tdm.common.constant.MultiLangEnumBridge;

public enum RiskTypeEnum {
    //风险规则类型
	NUMBER("1","tctrc_risk_number",new MultiLangEnumBridge("数值指标","RiskTypeEnum_0","taxc-tdm-formplugin")),
    SAMPLING("2","tctrc_risk_sampling",new MultiLangEnumBridge("筛查抽检","RiskTypeEnum_1","taxc-tdm-formplugin")),
    VERIFY("3","tctrc_element_verify",new MultiLangEnumBridge("数据比对","RiskTypeEnum_2","taxc-tdm-formplugin"));

    private String key;
    private String formid;
    private MultiLangEnumBridge bridge;

    private RiskTypeEnum(String key,String formid,MultiLangEnumBridge bridge){
       this.key = key;
       this.formid = formid;
       this.bridge = bridge;
    }

    public static final RiskTypeEnum getEnumByKey(String key){
        // The key match ignores case. A key that matches nothing, including null, makes the method
        // return null, so callers must check for null.
        for(RiskTypeEnum riskTypeEnum : RiskTypeEnum.values()){
            if(riskTypeEnum.getKey().equalsIgnoreCase(key)){
                return riskTypeEnum;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getFormid() {
        return formid;
    }

    /**
     * The title is loaded through the bridge on each call, so it follows the current language
     * rather than one fixed when the enum loads.
     */
    public String getTitle() { return bridge.loadKDString(); }

}
