// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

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

    /** Declares a field; its ordinal is its place in declaration order. */
    public void addProperty(DynamicProperty p) {
        p.ordinal = properties.size();
        properties.put(p.getName(), p);
    }

    /** A declared field; "x_id" is the id of the reference x. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty p = properties.get(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty ref = properties.get(name.substring(0, name.length() - 3));
            p = ref != null && "ref".equals(ref.getKind()) ? ref : null;
        }
        return p;
    }
}
