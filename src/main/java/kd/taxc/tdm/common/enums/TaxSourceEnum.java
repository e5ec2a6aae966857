/*
 * Maps each asset source-type flag to its tax-source bill entity and a localized display name,
 * with lookups in both directions. getBySourceName is the linear search behind the name and
 * metadata lookups. Those two turn a miss into "", while getBySourceName itself returns null.
 */
package kd.taxc.tdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 税源类型：资产的税源标识（sourcetype）与税源单据的对应关系
 */
public enum TaxSourceEnum {
    FCS("fcssource", "tdm_fcs_basic_info"),
    TDS("tdssource", "tdm_tds_basic_info"),
    CAR("carsource", "tdm_car_tax_fund_info"),
    SHIP("shipsource", "tdm_ship_tax_fund_info");

    private final String sourceName;
    private final String metadataName;

    TaxSourceEnum(String sourceName, String metadataName) {
        this.sourceName = sourceName;
        this.metadataName = metadataName;
    }

    /**
     * Labels are loaded from resources at each call instead of being stored. SHIP, the only
     * constant not listed, falls through to the default ship label.
     */
    public String getName() {
        switch (this) {
            case FCS:
                return ResManager.loadKDString("房产税税源", "TaxSourceEnum_0", "taxc-tdm-formplugin");
            case TDS:
                return ResManager.loadKDString("城镇土地使用税税源", "TaxSourceEnum_1", "taxc-tdm-formplugin");
            case CAR:
                return ResManager.loadKDString("车船税税源（车辆）", "TaxSourceEnum_2", "taxc-tdm-formplugin");
            default:
                return ResManager.loadKDString("车船税税源（船舶）", "TaxSourceEnum_3", "taxc-tdm-formplugin");
        }
    }

    public static TaxSourceEnum getBySourceName(String sourceName) {
        for (TaxSourceEnum value : values()) {
            // equals is called on the constant's field, so a null argument matches nothing and the
            // method returns null.
            if (value.sourceName.equals(sourceName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 税源标识对应的名称，不是税源标识时为空串
     */
    public static String getNameBySourceName(String sourceName) {
        TaxSourceEnum value = getBySourceName(sourceName);
        return value == null ? "" : value.getName();
    }

    /**
     * 税源标识对应的税源单据标识，不是税源标识时为空串
     */
    public static String getMetadataNameBySourceName(String sourceName) {
        TaxSourceEnum value = getBySourceName(sourceName);
        return value == null ? "" : value.metadataName;
    }

    /**
     * 税源单据标识对应的税源标识，不是税源单据时为空串
     */
    public static String getSourceNameByMetadataName(String metadataName) {
        // This scans the metadata names directly instead of going through getBySourceName, and
        // returns "" when no constant matches.
        for (TaxSourceEnum value : values()) {
            if (value.metadataName.equals(metadataName)) {
                return value.sourceName;
            }
        }
        return "";
    }
}
