// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;

/** What the platform's designer would hold for a form or entity: metadata/&lt;id&gt;.json. */
public class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();
    private static final List<String> OP_TYPES = java.util.Arrays.asList("save", "delete", "submit", "audit",
            "unaudit", "enable", "disable", "donothing", "refresh", "new", "newentry", "deleteentry");

    public final String id;
    public final JSONObject json;
    public final BillEntityType entityType;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.entityType = new BillEntityType(id);
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            addFields(entityType, fields);
        }
    }

    public static synchronized Meta get(String id) {
        return CACHE.computeIfAbsent(id, k -> new Meta(k, read(k)));
    }

    private static JSONObject read(String id) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Object t = f.getValue();
            String name = f.getKey();
            DynamicProperty p;
            if (t instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                addFields(rowType, (JSONObject) t);
                p = new DynamicProperty(name, "entry", null, rowType);
            } else if (String.valueOf(t).startsWith("[")) {
                String ref = String.valueOf(t).replaceAll("[\\[\\]]", "");
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.addProperty(new DynamicProperty("fbasedataid", "ref", ref, null));
                p = new DynamicProperty(name, "multiref", ref, rowType);
            } else if (String.valueOf(t).startsWith("@")) {
                p = new DynamicProperty(name, "itemclass", String.valueOf(t).substring(1), null);
            } else if (Store.KINDS.contains(String.valueOf(t))) {
                p = new DynamicProperty(name, String.valueOf(t), null, null);
            } else {
                p = new DynamicProperty(name, "ref", String.valueOf(t), null);
            }
            type.addProperty(p);
        }
    }

    public String type() {
        return json.getString("type") == null ? "base" : json.getString("type");
    }

    public List<String> list(String key) {
        JSONArray l = json.getJSONArray(key);
        return l == null ? new ArrayList<>() : l.toJavaList(String.class);
    }

    /** The operation's type; a key that is itself a type name works undeclared. */
    public String opType(String key) {
        JSONObject ops = json.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(key);
        if (op != null) {
            return op.getString("type");
        }
        return OP_TYPES.contains(key) ? key : null;
    }

    public List<String> opPlugins(String key) {
        JSONObject ops = json.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(key);
        JSONArray l = op == null ? null : op.getJSONArray("plugins");
        return l == null ? new ArrayList<>() : l.toJavaList(String.class);
    }

    /** The kind of a control that is no field: "controls" maps its key to button, combo, tree or filter. */
    public String control(String key) {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? null : controls.getString(key);
    }

    public JSONObject defaults() {
        JSONObject defaults = json.getJSONObject("defaults");
        return defaults == null ? new JSONObject() : defaults;
    }

    /** The entry a newentry or deleteentry operation works on: its "entry", else the first entry field. */
    public String opEntry(String key) {
        JSONObject ops = json.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(key);
        if (op != null && op.getString("entry") != null) {
            return op.getString("entry");
        }
        JSONObject fields = json.getJSONObject("fields");
        return fields == null ? null : fields.keySet().stream().filter(f -> fields.get(f) instanceof JSONObject).findFirst().orElse(null);
    }

    public String item(String key) {
        JSONObject items = json.getJSONObject("items");
        return items == null ? null : items.getString(key);
    }
}
