// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field.events;

import java.util.Map;

/** A filter column's selector about to open. */
public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private Map<String, Object> customParams;

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
