// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.datamodel;

/** A reference looked up by number during an import: the field, the entity, the value and the row's org. */
public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;
    private final String searchValue;
    private final Long orgId;

    public BasedataItem(String entityNumber, String fieldKey, String searchValue, Long orgId) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.searchValue = searchValue;
        this.orgId = orgId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getSearchValue() {
        return searchValue;
    }

    public Long getOrgId() {
        return orgId;
    }
}
