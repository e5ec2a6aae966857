/*
 * Defines a two-level report-item tree as constants. Each constant carries its node id, its parent
 * id, the entity holding that report type's items and a localized label. The lookups by id scan
 * the constants in declaration order.
 */
package kd.taxc.tdm.formplugin.constant;

import kd.taxc.tdm.common.constant.MultiLangEnumBridge;

/**
 * 报表项目树：根节点"0"，其下每种报表类型一个节点，各节点对应其报表项目实体
 */
public enum ReportItemTreeEnum {
    /**
     * The root has an empty parent id and no entity, so getEntityNameById("0") returns null, just
     * as an unknown id does.
     */
    ROOT("0", "", null, new MultiLangEnumBridge("报表项目", "ReportItemTreeEnum_0", "taxc-tdm-formplugin")),
    LRB("1", "0", "tdm_item_lrb", new MultiLangEnumBridge("利润表", "ReportItemTreeEnum_1", "taxc-tdm-formplugin")),
    ZCFZB("2", "0", "tdm_item_zcfzb", new MultiLangEnumBridge("资产负债表", "ReportItemTreeEnum_2", "taxc-tdm-formplugin")),
    XJLLB("3", "0", "tdm_item_xjllb", new MultiLangEnumBridge("现金流量表", "ReportItemTreeEnum_3", "taxc-tdm-formplugin")),
    SYZQYBDB("4", "0", "tdm_item_syzqybdb", new MultiLangEnumBridge("所有者权益变动表", "ReportItemTreeEnum_4", "taxc-tdm-formplugin"));

    private String id;
    private String parentId;
    private String entityName;
    private MultiLangEnumBridge bridge;

    ReportItemTreeEnum(String id, String parentId, String entityName, MultiLangEnumBridge bridge) {
        this.id = id;
        this.parentId = parentId;
        this.entityName = entityName;
        this.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getText() {
        return bridge.loadKDString();
    }

    /**
     * Gives the entity whose items fill the node: for example "1" gives tdm_item_lrb, while a null
     * or unknown id gives null.
     */
    public static String getEntityNameById(String id) {
        for (ReportItemTreeEnum value : ReportItemTreeEnum.values()) {
            if (value.getId().equals(id)) {
                return value.getEntityName();
            }
        }
        return null;
    }

    /**
     * An unknown or null id gives an empty string rather than null, so the result can be shown as
     * a label directly.
     */
    public static String getTextById(String id) {
        for (ReportItemTreeEnum value : ReportItemTreeEnum.values()) {
            if (value.getId().equals(id)) {
                return value.getText();
            }
        }
        return "";
    }
}
