// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/** The run's in-memory store: records per entity id keyed by id, references kept as pks. */
public class Store {
    static final List<String> KINDS = Arrays.asList("text", "combo", "mulcombo", "decimal", "integer", "long", "boolean", "date");
    private static final Map<String, Map<Object, Map<String, Object>>> DATA = new LinkedHashMap<>();
    private static long seq = 1_000_000_000L;

    public static synchronized void reset() {
        DATA.clear();
    }

    public static synchronized long genLongId() {
        return ++seq;
    }

    private static Map<Object, Map<String, Object>> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static Long pk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Map) {
            pk = ((Map<?, ?>) pk).get("id");
        }
        return pk == null || "".equals(pk) ? null : new BigDecimal(String.valueOf(pk)).longValue();
    }

    /** How a pk is stored: a number as Long, a text pk (as some base data have) as it is. */
    public static Object key(Object pk) {
        Object v = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk instanceof Map ? ((Map<?, ?>) pk).get("id") : pk;
        return v == null || "".equals(v) || v instanceof Number || String.valueOf(v).matches("-?\\d+(\\.0*)?") ? pk(v) : String.valueOf(v);
    }

    /** A record as its pk, anything else as it is: how two field values are told apart. */
    public static Object pkOrValue(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** A field value as the host prints it: a record as its pk, a date as yyyy-MM-dd. */
    public static Object printable(Object v) {
        Object k = pkOrValue(v);
        return k instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(k) : k;
    }

    public static Object defaultValue(DynamicProperty p) {
        switch (p.getKind()) {
            case "text":
            case "combo":
            case "mulcombo": return "";
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            case "entry":
            case "multiref": return new DynamicObjectCollection(p.getEntryType());
            default: return null;
        }
    }

    /** A value for a declared field, from a record, a pk, a JSON value or text. */
    public static Object convert(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "text":
            case "combo":
            case "mulcombo": return v == null ? "" : String.valueOf(v);
            case "decimal": return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(v));
            case "integer": return v == null || "".equals(v) ? 0 : new BigDecimal(String.valueOf(v)).intValue();
            case "long": return v == null || "".equals(v) ? 0L : new BigDecimal(String.valueOf(v)).longValue();
            case "boolean": return v != null && ("1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v)));
            case "date": return toDate(v);
            case "ref":
                if (v instanceof DynamicObject || v == null) {
                    return v;
                }
                Object id = key(v);
                return id == null ? null : load(p.getRefEntity(), id);
            case "multiref":
                if (v instanceof DynamicObjectCollection) {
                    return v;
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType());
                for (Object o : v instanceof Collection ? (Collection<?>) v : v == null ? new ArrayList<>() : Arrays.asList((Object[]) v)) {
                    DynamicObject ref = o instanceof DynamicObject ? (DynamicObject) o : load(p.getRefEntity(), key(o));
                    if (ref != null) {
                        rows.addNew().set("fbasedataid", ref);
                    }
                }
                return rows;
            case "entry":
                if (v instanceof DynamicObjectCollection) {
                    return v;
                }
                DynamicObjectCollection entry = new DynamicObjectCollection(p.getEntryType());
                if (v != null) {
                    for (Object o : (Collection<?>) v) {
                        entry.add(fromJson(p.getEntryType(), (Map<?, ?>) o));
                    }
                }
                return entry;
            default: return v;
        }
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date || "".equals(v)) {
            return "".equals(v) ? null : (Date) v;
        }
        String s = String.valueOf(v);
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : s.length() == 7 ? "yyyy-MM" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** A record from JSON as seed data gives it: references as pks, entries as arrays of rows. */
    public static DynamicObject fromJson(DynamicObjectType type, Map<?, ?> json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<?, ?> e : json.entrySet()) {
            obj.set(String.valueOf(e.getKey()), e.getValue());
        }
        return obj;
    }

    /** Loads seed data: { "entity id": [ {record}, ... ] }; references resolve when read. */
    public static void seed(String json) {
        JSONObject all = JSON.parseObject(json);
        for (String entity : all.keySet()) {
            for (Object o : all.getJSONArray(entity)) {
                Map<String, Object> raw = new LinkedHashMap<>();
                DynamicObjectType type = Meta.get(entity).entityType;
                for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                    DynamicProperty p = type.getProperty(e.getKey());
                    Object v = e.getValue();
                    if (p != null && ("ref".equals(p.getKind()) || "itemclass".equals(p.getKind()))) {
                        raw.put(p.getName(), key(v));
                    } else if (p != null && "multiref".equals(p.getKind())) {
                        List<Object> ids = new ArrayList<>();
                        ((Collection<?>) v).forEach(x -> ids.add(key(x)));
                        raw.put(p.getName(), ids);
                    } else if (p != null && "entry".equals(p.getKind())) {
                        DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType());
                        for (Object r : (Collection<?>) v) {
                            DynamicObject row = new DynamicObject(p.getEntryType());
                            ((Map<?, ?>) r).forEach((k, x) -> {
                                DynamicProperty rp = p.getEntryType().getProperty(String.valueOf(k));
                                if (rp != null && "multiref".equals(rp.getKind())) {
                                    // kept as pks, resolved when read: the referenced records may be seeded later
                                    List<Long> ids = new ArrayList<>();
                                    ((Collection<?>) x).forEach(id -> ids.add(pk(id)));
                                    row.getValues().put(String.valueOf(k), ids);
                                    return;
                                }
                                row.getValues().put(String.valueOf(k), rp != null && !"ref".equals(rp.getKind()) && !"itemclass".equals(rp.getKind()) ? convert(rp, x) : x);
                            });
                            rows.add(row);
                        }
                        raw.put(p.getName(), toRaw(rows, p));
                    } else {
                        raw.put(e.getKey(), p == null ? v : convert(p, v));
                    }
                }
                // Ids are Longs, as the store keys them.
                raw.computeIfPresent("id", (k, id) -> key(id));
                table(entity).put(key(raw.get("id")), raw);
            }
        }
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        return load(entity, pk, 0);
    }

    private static DynamicObject load(String entity, Object pk, int depth) {
        Map<String, Object> raw = table(entity).get(key(pk));
        return raw == null ? null : fromRaw(Meta.get(entity).entityType, raw, depth);
    }

    private static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p == null) {
                obj.getValues().put(e.getKey(), v);
            } else if ("ref".equals(p.getKind())) {
                obj.getValues().put(p.getName(), v == null || depth > 3 ? null : load(p.getRefEntity(), v, depth + 1));
            } else if ("itemclass".equals(p.getKind())) {
                Object itemType = raw.get(p.getRefEntity());
                obj.getValues().put(p.getName(), v == null || itemType == null || depth > 3 ? null : load(String.valueOf(itemType), v, depth + 1));
            } else if ("multiref".equals(p.getKind()) || "entry".equals(p.getKind())) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType());
                for (Object r : (Collection<?>) v) {
                    if ("entry".equals(p.getKind())) {
                        rows.add(fromRaw(p.getEntryType(), (Map<String, Object>) r, depth));
                    } else if (depth <= 3 && load(p.getRefEntity(), r, depth + 1) != null) {
                        rows.addNew().getValues().put("fbasedataid", load(p.getRefEntity(), r, depth + 1));
                    }
                }
                obj.getValues().put(p.getName(), rows);
            } else {
                obj.getValues().put(p.getName(), v);
            }
        }
        return obj;
    }

    private static Object toRaw(Object v, DynamicProperty p) {
        if (v instanceof DynamicObject) {
            return key(v);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (p != null && "entry".equals(p.getKind())) {
                    row.getValues().put("seq", rows.size() + 1);
                }
                rows.add(p != null && "multiref".equals(p.getKind()) ? key(row.get("fbasedataid")) : toRaw(row));
            }
            return rows;
        }
        return v;
    }

    /** Gives ids to the record and its entry rows, numbers rows, and returns the stored form. */
    private static Map<String, Object> toRaw(DynamicObject obj) {
        if (key(obj.getPkValue()) == null || Long.valueOf(0L).equals(key(obj.getPkValue()))) {
            obj.getValues().put("id", genLongId());
        }
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            raw.put(e.getKey(), toRaw(e.getValue(), obj.getDataEntityType().getProperty(e.getKey())));
        }
        return raw;
    }

    public static synchronized void save(DynamicObject obj) {
        Map<String, Object> raw = toRaw(obj);
        table(obj.getDataEntityType().getName()).put(key(raw.get("id")), raw);
        Host.log("saved: " + obj.getDataEntityType().getName() + " " + raw.get("id"));
    }

    public static synchronized boolean delete(String entity, Object pk) {
        boolean done = table(entity).remove(key(pk)) != null;
        if (done) {
            Host.log("deleted: " + entity + " " + pk);
        }
        return done;
    }

    /** The whole records of an entity that pass all the filters. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : new ArrayList<>(table(entity).keySet())) {
            DynamicObject obj = load(entity, pk);
            if (QFilter.matchesAll(filters, obj, null)) {
                out.add(obj);
            }
        }
        return out;
    }

    public static synchronized List<Map<String, Object>> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }
}
