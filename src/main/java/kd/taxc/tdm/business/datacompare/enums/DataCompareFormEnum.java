/*
 * Maps the form a comparison is started from to its comparison scheme: getEnum looks a form up by
 * key, and getScheme gives the scheme, whose config names the report form.
 */
package kd.taxc.tdm.business.datacompare.enums;

/**
 * 发起数据比对的表单与其比对方案
 */
public enum DataCompareFormEnum {
    BALANCE("tdm_dc_balance", DataCompareSchemeEnum.BALANCE);

    private final String formId;
    private final DataCompareSchemeEnum scheme;

    private DataCompareFormEnum(String formId, DataCompareSchemeEnum scheme) {
        this.formId = formId;
        this.scheme = scheme;
    }

    public DataCompareSchemeEnum getScheme() {
        return scheme;
    }

    /** null for a blank or unknown form. */
    public static DataCompareFormEnum getEnum(String formId) {
        for (DataCompareFormEnum value : values()) {
            // Compared from the constant's side, so a null formId matches nothing and null is
            // returned.
            if (value.formId.equals(formId)) {
                return value;
            }
        }
        return null;
    }
}
