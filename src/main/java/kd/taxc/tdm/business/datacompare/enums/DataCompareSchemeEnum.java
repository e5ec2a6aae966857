/*
 * Lists the comparison schemes by numeric id, each with a config naming its report form; getEnum
 * finds a scheme by id.
 */
package kd.taxc.tdm.business.datacompare.enums;

/**
 * 数据比对方案：方案ID对应 tdm_dc_scheme 的预置数据
 */
public enum DataCompareSchemeEnum {
    BALANCE(1L, new DataCompareSchemeConfig("tdm_dc_balance_report"));

    private final Long id;
    private final DataCompareSchemeConfig config;

    private DataCompareSchemeEnum(Long id, DataCompareSchemeConfig config) {
        this.id = id;
        this.config = config;
    }

    public Long getId() {
        return id;
    }

    public DataCompareSchemeConfig getConfig() {
        return config;
    }

    public static DataCompareSchemeEnum getEnum(Long id) {
        for (DataCompareSchemeEnum value : values()) {
            // Longs are compared with equals, so ids match by value; a null or unknown id returns
            // null.
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }
}
