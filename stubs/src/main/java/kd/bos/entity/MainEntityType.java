// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties().values()) {
            out.put(p.getName(), p);
            if ("entry".equals(p.getKind())) {
                p.getEntryType().getProperties().forEach(out::put);
            }
        }
        return out;
    }

    /** The entity itself and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), new EntityType(this));
        for (DynamicProperty p : getProperties().values()) {
            if ("entry".equals(p.getKind())) {
                entities.put(p.getName(), new EntityType(p.getEntryType()));
            }
        }
        return entities;
    }

    /** The app the entity belongs to (metadata "app"). */
    public String getAppId() {
        return kd.bos.host.Meta.get(getName()).json.getString("app");
    }
}
