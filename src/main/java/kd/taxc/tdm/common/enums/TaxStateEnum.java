package kd.taxc.tdm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * 土地增值税税务业态
 */
public enum TaxStateEnum {
    COMMON_HOUSE("common_house", "普通住宅", "TaxStateEnum_0"),
    UNCOMMON_HOUSE("uncommon_house", "非普通住宅", "TaxStateEnum_1"),
    OTHER_HOUSE("other_house", "其他类型房地产", "TaxStateEnum_2"),
    UN_CALC_STATE("un_calc_state", "不参与计算", "TaxStateEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    TaxStateEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "taxc-tdm-formplugin");
    }

    /**
     * 税务清算业态分类为"0"时不区分非普通住宅；特定销售业态特殊处理时才提供"不参与计算"。
     */
    public static List<ComboItem> getComboItem(String swqsytfl, Boolean tdxsytsftscl) {
        List<ComboItem> items = new ArrayList<>();
        for (TaxStateEnum state : values()) {
            if (state == UNCOMMON_HOUSE && "0".equals(swqsytfl)) {
                continue;
            }
            if (state == UN_CALC_STATE && !Boolean.TRUE.equals(tdxsytsftscl)) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(state.getName()), state.getValue()));
        }
        return items;
    }
}
