/*
 * Lists the land appreciation tax business formats, each pairing a stored combo value with a label
 * resolved through MultiLangEnumBridge. It also builds the combo items offered for one clearing
 * setup, in declaration order.
 */
package kd.taxc.tdm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.taxc.tdm.common.constant.MultiLangEnumBridge;

/**
 * 土地增值税税务业态
 */
public enum TaxStateEnum {
    COMMON_HOUSE("common_house", new MultiLangEnumBridge("普通住宅", "TaxStateEnum_0", "taxc-tdm-formplugin")),
    UNCOMMON_HOUSE("uncommon_house", new MultiLangEnumBridge("非普通住宅", "TaxStateEnum_1", "taxc-tdm-formplugin")),
    OTHER_HOUSE("other_house", new MultiLangEnumBridge("其他类型房地产", "TaxStateEnum_2", "taxc-tdm-formplugin")),
    UN_CALC_STATE("un_calc_state", new MultiLangEnumBridge("不参与计算", "TaxStateEnum_3", "taxc-tdm-formplugin"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    TaxStateEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * 税务清算业态分类为"0"时不区分非普通住宅；特定销售业态特殊处理时才提供"不参与计算"。
     */
    public static List<ComboItem> getComboItem(String swqsytfl, Boolean tdxsytsftscl) {
        List<ComboItem> items = new ArrayList<>();
        for (TaxStateEnum state : values()) {
            // Example: with swqsytfl "0" and a null tdxsytsftscl, only common_house and
            // other_house are returned.
            if (state == UNCOMMON_HOUSE && "0".equals(swqsytfl)) {
                continue;
            }
            // Boolean.TRUE.equals treats a null flag as false, so "un_calc_state" appears only
            // when the flag is exactly TRUE.
            if (state == UN_CALC_STATE && !Boolean.TRUE.equals(tdxsytsftscl)) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(state.getName()), state.getValue()));
        }
        return items;
    }
}
