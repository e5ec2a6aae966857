// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A declared field: its kind (text, decimal, integer, boolean, date, ref, multiref, entry, plain). */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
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
}
