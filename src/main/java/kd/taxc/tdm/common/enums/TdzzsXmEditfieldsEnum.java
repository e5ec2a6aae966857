package kd.taxc.tdm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * 清算单元房间可批量编辑的字段，值为分录字段标识
 */
public enum TdzzsXmEditfieldsEnum {
    SWYT("swyt", "税务业态", "TdzzsXmEditfieldsEnum_0"),
    SBJD("sbjd", "申报进度", "TdzzsXmEditfieldsEnum_1"),
    XSYT("xsyt", "销售业态", "TdzzsXmEditfieldsEnum_2"),
    KSZC("kszc", "可售/自持", "TdzzsXmEditfieldsEnum_3"),
    SFTDYT("sftdyt", "是否特定业态", "TdzzsXmEditfieldsEnum_4");

    private final String value;
    private final String name;
    private final String resKey;

    TdzzsXmEditfieldsEnum(String value, String name, String resKey) {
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
     * 特定销售业态不特殊处理时，"是否特定业态"不可批量编辑。
     */
    public static List<ComboItem> getComboItem(Boolean tdxsytsftscl) {
        List<ComboItem> items = new ArrayList<>();
        for (TdzzsXmEditfieldsEnum field : values()) {
            if (field == SFTDYT && !Boolean.TRUE.equals(tdxsytsftscl)) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(field.getName()), field.getValue()));
        }
        return items;
    }
}
