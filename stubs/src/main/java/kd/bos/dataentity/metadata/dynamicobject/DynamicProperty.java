// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A declared field: its kind (text, decimal, integer, boolean, date, ref, multiref, entry, plain). */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType entryType;
    private final LocaleString displayName;
    int ordinal;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
        this.displayName = new LocaleString(name);
    }

    /** The field's place in its entity. */
    public int getOrdinal() {
        return ordinal;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public Class<?> getPropertyType() {
        switch (kind) {
            case "text": return String.class;
            case "decimal": return BigDecimal.class;
            case "integer": return Integer.class;
            case "boolean": return Boolean.class;
            case "date": return Date.class;
            default: return Object.class;
        }
    }
}
