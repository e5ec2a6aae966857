// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    /** A declared field; "x_id" is the id of the reference x. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty p = properties.get(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty ref = properties.get(name.substring(0, name.length() - 3));
            p = ref != null && "ref".equals(ref.getKind()) ? ref : null;
        }
        if (p != null) {
            p.ordinal = new ArrayList<>(properties.keySet()).indexOf(p.getName());
        }
        return p;
    }
}
