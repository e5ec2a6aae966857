// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Flat rows keyed by alias or path; one row per entry row when a field or filter names an entry. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        Map<String, String> select = new LinkedHashMap<>();
        for (String f : fields.split(",")) {
            String[] as = f.trim().split("(?i)\\s+as\\s+");
            if (!as[0].isEmpty()) {
                select.put(as.length > 1 ? as[1].trim() : as[0], as[0]);
            }
        }
        List<String> paths = new ArrayList<>(select.values());
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.paths());
                }
            }
        }
        String entry = null;
        for (String p : paths) {
            DynamicProperty prop = Meta.get(entity).entityType.getProperty(p.split("\\.")[0]);
            if (prop != null && "entry".equals(prop.getKind()) && p.contains(".")) {
                entry = prop.getName();
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        // Every stored record of the entity is loaded and the filters are then applied in memory,
        // entry row by entry row. The platform's QueryServiceHelper instead sends the fields and
        // filters to the database as one query.
        for (DynamicObject obj : Store.find(entity, null)) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            if (entry == null) {
                bindings.add(null);
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    bindings.add(Collections.singletonMap(entry, row));
                }
                if (bindings.isEmpty()) {
                    // a record with no entry rows still gives one row, with empty entry fields
                    bindings.add(null);
                }
            }
            for (Map<String, DynamicObject> b : bindings) {
                if (QFilter.matchesAll(filters, obj, b)) {
                    DynamicObject row = new DynamicObject(rowType);
                    select.forEach((alias, path) -> {
                        List<Object> v = QFilter.resolve(obj, path, b);
                        Object first = v.isEmpty() ? null : v.get(0);
                        row.getValues().put(alias, first instanceof DynamicObject ? ((DynamicObject) first).getPkValue() : first);
                    });
                    out.add(row);
                }
            }
        }
        return out;
    }

    /** Rows ordered by "field [asc|desc], ..." (values compared as QFilter compares them). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(QFilter.order(orderBy));
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return pk != null && Store.load(entity, pk) != null;
    }
}
