/*
 * Lists the room-entry fields of a liquidation unit that can be edited in bulk. Each constant
 * pairs the entry field key, used as the combo value, with a localized label loaded on demand
 * through the bridge. getComboItem turns the constants into combo items in declaration order, and
 * it leaves out the special-business-type field unless its flag is exactly TRUE.
 */
package kd.taxc.tdm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.taxc.tdm.common.constant.MultiLangEnumBridge;

/**
 * 清算单元房间可批量编辑的字段，值为分录字段标识
 */
public enum TdzzsXmEditfieldsEnum {
    SWYT("swyt", new MultiLangEnumBridge("税务业态", "TdzzsXmEditfieldsEnum_0", "taxc-tdm-formplugin")),
    SBJD("sbjd", new MultiLangEnumBridge("申报进度", "TdzzsXmEditfieldsEnum_1", "taxc-tdm-formplugin")),
    XSYT("xsyt", new MultiLangEnumBridge("销售业态", "TdzzsXmEditfieldsEnum_2", "taxc-tdm-formplugin")),
    KSZC("kszc", new MultiLangEnumBridge("可售/自持", "TdzzsXmEditfieldsEnum_3", "taxc-tdm-formplugin")),
    SFTDYT("sftdyt", new MultiLangEnumBridge("是否特定业态", "TdzzsXmEditfieldsEnum_4", "taxc-tdm-formplugin"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    TdzzsXmEditfieldsEnum(String value, MultiLangEnumBridge bridge) {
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
     * 特定销售业态不特殊处理时，"是否特定业态"不可批量编辑。
     */
    public static List<ComboItem> getComboItem(Boolean tdxsytsftscl) {
        List<ComboItem> items = new ArrayList<>();
        for (TdzzsXmEditfieldsEnum field : values()) {
            // A null flag counts as false here, so SFTDYT is dropped both for FALSE and for null.
            if (field == SFTDYT && !Boolean.TRUE.equals(tdxsytsftscl)) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(field.getName()), field.getValue()));
        }
        return items;
    }
}
