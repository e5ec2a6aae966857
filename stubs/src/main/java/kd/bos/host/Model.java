// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * A form's data: one record; an entry field without a row index uses the entry's current row.
 * Value changes and entry rows fire their events on the view's plugins, except inside beginInit/endInit.
 */
public class Model extends AbstractFormDataModel {
    private final DynamicObjectType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** Every entry, nested ones too: its row type and the entry that holds it (null at the top). */
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
    private final Map<String, String> parentEntries = new HashMap<>();
    private final Set<String> changedKeys = new LinkedHashSet<>();
    private DynamicObject data;
    private boolean changed;
    private int initLevel;
    FormView view;

    public Model(DynamicObjectType type) {
        this.type = type;
        this.data = new DynamicObject(type);
        collectEntries(type, null);
    }

    private void collectEntries(DynamicObjectType in, String parent) {
        for (DynamicProperty p : in.getProperties().values()) {
            if ("entry".equals(p.getKind())) {
                entryTypes.put(p.getName(), p.getEntryType());
                parentEntries.put(p.getName(), parent);
                collectEntries(p.getEntryType(), p.getName());
            }
        }
    }

    /** The field of a key: "entry.field" names the field of the entry's row. */
    private String field(String key) {
        int dot = key.indexOf('.');
        return dot > 0 && entryTypes.containsKey(key.substring(0, dot)) ? key.substring(dot + 1) : key;
    }

    private DynamicProperty entryProperty(String entry) {
        String parent = parentEntries.get(entry);
        return parent == null ? type.getProperty(entry) : entryTypes.get(parent).getProperty(entry);
    }

    /** New data with the designer's defaults ("defaults" of the metadata; "$org" is the current org). */
    public void createNewData() {
        data = new DynamicObject(type);
        Meta.get(type.getName()).defaults().forEach((k, v) -> data.set(k, "$org".equals(v) ? RequestContext.get().getOrgId() : v));
        changed = false;
        changedKeys.clear();
    }

    public void load(Object pk) {
        data = Store.load(type.getName(), pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + type.getName() + " " + pk);
        }
        changed = false;
        changedKeys.clear();
    }

    /** The entry that holds the field, or null for a field of the record itself. */
    public String entryOf(String key) {
        if (!field(key).equals(key)) {
            return key.substring(0, key.indexOf('.'));
        }
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, DynamicObjectType> e : entryTypes.entrySet()) {
            if (e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    public DynamicProperty property(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : entryTypes.get(entry).getProperty(field(key));
    }

    /** The row of the field: a nested entry's rows are those of its parent row (-1: the parent's current row). */
    private DynamicObject target(String key, int row, int parentRow) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = entryRows(entry, parentRow);
        int index = row < 0 ? currentRows.getOrDefault(entry, 0) : row;
        return index < rows.size() ? rows.get(index) : null;
    }

    private DynamicObjectCollection entryRows(String entry, int parentRow) {
        String parent = parentEntries.get(entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObject holder = getEntryRowEntity(parent, parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow);
        return holder == null ? new DynamicObjectCollection(entryTypes.get(entry)) : holder.getDynamicObjectCollection(entry);
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row, -1);
        return target == null ? null : target.get(field(key));
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    /** A field of a nested entry's row, in the parent entry's row parentRow. */
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject target = target(key, row, parentRow);
        Object old = target.get(field(key));
        target.set(field(key), value);
        Object now = target.get(field(key));
        if (Objects.equals(Store.pkOrValue(old), Store.pkOrValue(now))) {
            return;
        }
        changed = true;
        changedKeys.add(field(key));
        String entry = entryOf(key);
        int index = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicProperty prop = property(key) == null ? new DynamicProperty(key, "plain", null, null) : property(key);
        PropertyChangedArgs e = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(index, target, old, now)});
        fire(p -> p.beforePropertyChanged(e));
        fire(p -> p.propertyChanged(e));
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        if (initLevel == 0 && view != null) {
            new ArrayList<>(view.plugins).forEach(event);
        }
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel--;
    }

    /**
     * The body is empty in this stub, so nothing is written to the page cache; on the platform,
     * updateCache stores the model's current state in the view's page cache.
     */
    public void updateCache() {
    }

    public MainEntityType getDataEntityType() {
        return (MainEntityType) type;
    }

    /** A reference set by the number of the referenced record; null clears it. */
    public void setItemValueByNumber(String key, String number) {
        DynamicObject found = number == null ? null
                : Store.find(property(key).getRefEntity(), new QFilter("number", "=", number).toArray()).stream().findFirst().orElse(null);
        setValue(key, found == null ? null : found.getPkValue());
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedKeys.clear();
        }
    }

    /** What changed since the data was loaded, created or saved: the keys of the changed fields and entries; null when nothing did. */
    public String getChangeDesc() {
        return changed ? String.join("，", changedKeys) : null;
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return entryRows(entry, -1);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        if (count > 0) {
            currentRows.put(entry, rows.size() - 1);
            changed = true;
            changedKeys.add(entry);
            AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProperty(entry), added);
            fire(p -> p.afterAddRow(e));
        }
        return indexes;
    }

    /** New rows filled from the setter's rows, field by field. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        int[] indexes = batchCreateNewEntryRow(entry, values.getRows().size());
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = getEntryEntity(entry).get(indexes[i]);
            for (int f = 0; f < values.getFields().size(); f++) {
                row.set(values.getFields().get(f), values.getRows().get(i)[f]);
            }
        }
        return indexes;
    }

    public void deleteEntryRow(String entry, int row) {
        int[] rows = {row};
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProperty(entry), rows);
        fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            Host.log("row: " + entry + " delete cancelled " + row);
            return;
        }
        getEntryEntity(entry).remove(row);
        currentRows.put(entry, Math.max(0, Math.min(getEntryCurrentRowIndex(entry), getEntryRowCount(entry) - 1)));
        changed = true;
        changedKeys.add(entry);
        fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(entryProperty(entry))));
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.put(entry, 0);
    }
}
