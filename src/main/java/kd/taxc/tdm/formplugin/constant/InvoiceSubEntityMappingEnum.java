/*
 * Maps a bill entity to the name of its entry entity, with one constant;
 * getSubEntityNameByEntityName scans the constants for an exact entity-name match.
 */
package kd.taxc.tdm.formplugin.constant;

/**
 * 票据类实体与其分录的对应关系
 */
public enum InvoiceSubEntityMappingEnum {
    CUSTOMS_PAYMENT("tdm_customs_payment", "entryentity");

    private String entityName;
    private String subEntityName;

    InvoiceSubEntityMappingEnum(String entityName, String subEntityName) {
        this.entityName = entityName;
        this.subEntityName = subEntityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSubEntityName() {
        return subEntityName;
    }

    /**
     * An entity with no entry in this mapping returns null.
     */
    public static String getSubEntityNameByEntityName(String entityName) {
        for (InvoiceSubEntityMappingEnum value : values()) {
            // equals is called on the constant's name, so a null argument just matches nothing and
            // the method returns null.
            if (value.getEntityName().equals(entityName)) {
                return value.getSubEntityName();
            }
        }
        return null;
    }
}
