// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A common filter column of a list: its value becomes the list's control filter. */
public class FilterColumn {
    private final String fieldName;
    private String defaultValue;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The values the column opens with (from the list's custom param of the column's field name). */
    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Replaces the values; a column given two takes them as the range from the first to the second. */
    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues.clear();
        this.defaultValues.addAll(Arrays.asList(defaultValues));
    }
}
