// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity in an operation, with the validation errors it collected. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final List<String> errors = new ArrayList<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    public List<String> getErrors() {
        return errors;
    }
}
