// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

/** Imports rows as the platform's spreadsheet import gives them, through the entity's import plugins. */
public class Imports {
    private static String entity;
    /** The entity's form plugins: they get the import events. */
    private static List<AbstractFormPlugin> formPlugins = new ArrayList<>();
    private static Long rowOrg;

    public static String entity() {
        return entity;
    }

    /** Rows are numbered from 1; the logger holds each failed row's messages. */
    public static ImportLogger run(String entityId, JSONArray rows, Map<String, Object> option) {
        entity = entityId;
        ImportLogger logger = new ImportLogger();
        List<Object> plugins = new ArrayList<>();
        Meta.get(entityId).list("importPlugins").forEach(c -> plugins.add(Host.create(c)));
        formPlugins = new ArrayList<>();
        Meta.get(entityId).list("plugins").forEach(c -> formPlugins.add(Host.create(c)));
        List<Map<String, Object>> sourceDataList = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            sourceDataList.add(rows.getJSONObject(i));
            // A reference given by id carries a long id, as the platform's import hands it on.
            rows.getJSONObject(i).values().forEach(v -> {
                if (v instanceof JSONObject && ((JSONObject) v).get("id") instanceof Number) {
                    ((JSONObject) v).put("id", ((JSONObject) v).getLong("id"));
                }
            });
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(sourceDataList, option);
        formPlugins.forEach(p -> p.initImportData(init));
        BatchImportPlugin batch = (BatchImportPlugin) plugins.stream().filter(p -> p instanceof BatchImportPlugin).findFirst().orElse(null);
        if (!init.getCancelMessages().isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                logger.log(i + 1, String.join(" ", init.getCancelMessages())).fail();
            }
        } else if (batch != null) {
            List<ImportBillData> data = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                if (beforeImportData(rows.getJSONObject(i), i + 1, logger)) {
                    data.add(new ImportBillData(i + 1, rows.getJSONObject(i)));
                }
            }
            batch.importRows(data, logger, option);
        } else {
            IImportPlugin plugin = (IImportPlugin) plugins.stream().filter(p -> p instanceof IImportPlugin).findFirst()
                    .orElse(new IImportPlugin() { });
            plugin.getImportMainEntityType(entityId);
            for (int i = 0; i < rows.size(); i++) {
                if (!beforeImportData(rows.getJSONObject(i), i + 1, logger)) {
                    continue;
                }
                List<ImportLog> logs = new ArrayList<>();
                boolean ok = plugin.beforeImportData(rows.getJSONObject(i), option, logs) && logs.isEmpty();
                if (ok) {
                    plugin.importData(rows.getJSONObject(i), option, logs);
                }
                if (!ok && logs.isEmpty()) {
                    logs.add(new ImportLog("refused"));
                }
                for (ImportLog log : logs) {
                    logger.log(i + 1, log.getMessage()).fail();
                }
            }
        }
        formPlugins = new ArrayList<>();
        logger.getMessages().forEach((row, messages) -> Host.log("import: row " + row
                + (logger.getFailed().contains(row) ? " failed: " : ": ") + String.join(" ", messages)));
        return logger;
    }

    /** The form plugins' beforeImportData: a cancel fails the row with its messages. */
    private static boolean beforeImportData(JSONObject row, int index, ImportLogger logger) {
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(row);
        formPlugins.forEach(p -> p.beforeImportData(e));
        if (e.isCancel()) {
            logger.log(index, e.getCancelMessages().isEmpty() ? "cancelled" : String.join(" ", e.getCancelMessages())).fail();
        }
        return !e.isCancel();
    }

    /** Builds the record and saves it through the entity's save operation; an import other than "new" updates the record matching it on the key fields. */
    public static List<Object> save(String entityId, Map<String, Object> data, Map<String, Object> option, List<ImportLog> logs) {
        DynamicObject obj;
        try {
            rowOrg = null;
            if (data.get("org") != null && Meta.get(entityId).entityType.getProperty("org") != null) {
                rowOrg = Store.pk(ref("bos_org", "org", data.get("org")));
            }
            obj = build(Meta.get(entityId).entityType, data);
            String keys = String.valueOf(option.getOrDefault("KeyFields", ""));
            if (!"new".equals(option.getOrDefault("importtype", "new")) && !keys.isEmpty()) {
                List<QFilter> filters = new ArrayList<>();
                for (String key : keys.split(",")) {
                    filters.add(new QFilter(key, "=", Store.pkOrValue(obj.get(key))));
                }
                List<DynamicObject> found = Store.find(entityId, filters.toArray(new QFilter[0]));
                if (!found.isEmpty()) {
                    DynamicObject built = obj;
                    obj = found.get(0);
                    for (String key : data.keySet()) {
                        obj.set(key, built.get(key));
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            logs.add(new ImportLog(e.getMessage()));
            return Collections.emptyList();
        }
        OperationResult result = Operations.execute(entityId, "save", new DynamicObject[]{obj});
        if (!result.isSuccess()) {
            logs.add(new ImportLog(result.getMessage()));
        }
        return result.getSuccessPkIds();
    }

    /** A record from an import row: references as {"number": ...} or {"importprop": "id", "id": ...}. */
    public static DynamicObject build(DynamicObjectType type, Map<?, ?> data) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String key = String.valueOf(e.getKey());
            DynamicProperty p = type.getProperty(key);
            Object v = e.getValue();
            if (p != null && "ref".equals(p.getKind())) {
                v = ref(p.getRefEntity(), key, v);
            } else if (p != null && "multiref".equals(p.getKind())) {
                List<Object> refs = new ArrayList<>();
                for (Object o : (Collection<?>) v) {
                    refs.add(ref(p.getRefEntity(), key, o));
                }
                v = refs;
            } else if (p != null && "entry".equals(p.getKind())) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType());
                for (Object o : (Collection<?>) v) {
                    rows.add(build(p.getEntryType(), (Map<?, ?>) o));
                }
                v = rows;
            }
            obj.set(key, v);
        }
        return obj;
    }

    /** A reference by number: the ids found, as the form plugins' queryImportBasedata leaves them. */
    private static DynamicObject ref(String refEntity, String field, Object v) {
        if (v == null) {
            return null;
        }
        DynamicObject found;
        if (v instanceof Map) {
            JSONObject m = new JSONObject((Map<String, Object>) v);
            String prop = m.getString("importprop") != null ? m.getString("importprop") : m.containsKey("number") ? "number" : "id";
            if ("id".equals(prop)) {
                found = Store.load(refEntity, m.get("id"));
            } else {
                List<Object> ids = new ArrayList<>();
                Store.find(refEntity, new QFilter(prop, "=", m.get(prop)).toArray()).forEach(o -> ids.add(o.getPkValue()));
                Map<BasedataItem, List<Object>> result = new HashMap<>();
                result.put(new BasedataItem(refEntity, field, m.getString(prop), rowOrg), ids);
                formPlugins.forEach(p -> p.queryImportBasedata(new QueryImportBasedataEventArgs(result)));
                List<Object> left = result.values().iterator().next();
                found = left == null || left.isEmpty() ? null : Store.load(refEntity, left.get(0));
            }
        } else {
            found = Store.load(refEntity, v);
        }
        if (found == null) {
            throw new IllegalArgumentException(refEntity + " not found: " + v);
        }
        return found;
    }
}
