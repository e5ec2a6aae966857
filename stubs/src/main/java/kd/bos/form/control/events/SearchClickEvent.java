// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterModel;

public class SearchClickEvent extends EventObject {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterModel filterModel;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues, FilterModel filterModel) {
        super(source);
        this.filterValues = filterValues;
        this.filterModel = filterModel;
    }

    /** "customfilter" (common filters) and "fastfilter" value lists. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }
}
