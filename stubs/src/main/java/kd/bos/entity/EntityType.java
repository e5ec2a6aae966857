// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity (the record or one of its entries) seen through its declared fields. */
public class EntityType {
    private final DynamicObjectType type;

    public EntityType(DynamicObjectType type) {
        this.type = type;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        properties.addAll(type.getProperties().values());
        return properties;
    }
}
