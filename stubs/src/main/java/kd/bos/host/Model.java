// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

/** A form's data: one record; an entry field without a row index uses the entry's current row. */
public class Model implements IDataModel {
    private final DynamicObjectType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private boolean changed;

    public Model(DynamicObjectType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void createNewData() {
        data = new DynamicObject(type);
        changed = false;
    }

    public void load(Object pk) {
        data = Store.load(type.getName(), pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + type.getName() + " " + pk);
        }
        changed = false;
    }

    /** The entry that holds the field, or null for a field of the record itself. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty p : type.getProperties().values()) {
            if ("entry".equals(p.getKind()) && p.getEntryType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    public DynamicProperty property(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : type.getProperty(entry).getEntryType().getProperty(key);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int index = row < 0 ? currentRows.getOrDefault(entry, 0) : row;
        return index < rows.size() ? rows.get(index) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (!Objects.equals(Store.pkOrValue(old), Store.pkOrValue(now))) {
            changed = true;
        }
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        rows.addNew();
        currentRows.put(entry, rows.size() - 1);
        changed = true;
        return rows.size() - 1;
    }

    public void deleteEntryRow(String entry, int row) {
        data.getDynamicObjectCollection(entry).remove(row);
        changed = true;
    }
}
