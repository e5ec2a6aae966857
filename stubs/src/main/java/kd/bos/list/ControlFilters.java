// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;

/** The values a list's filter columns hold, by field name. */
public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public List<Object> getFilter(String fieldName) {
        return filters.computeIfAbsent(fieldName, k -> new ArrayList<>());
    }

    /** The filters that hold values. */
    public Map<String, ControlFilter> getFilters() {
        Map<String, ControlFilter> out = new LinkedHashMap<>();
        filters.forEach((k, v) -> {
            if (!v.isEmpty()) {
                out.put(k, new ControlFilter(v));
            }
        });
        return out;
    }
}
