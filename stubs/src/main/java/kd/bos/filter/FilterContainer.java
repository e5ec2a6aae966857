// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.host.Host;
import kd.bos.host.Meta;

/**
 * A filter panel bound to an entity: its scheme columns are the entity's "filters" and its fast
 * filter fields the entity's "fastFilters" in the metadata.
 */
public class FilterContainer extends Control {
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private String billFormId;

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    /** The panel's initialization: its listeners may drop scheme columns. */
    public void init() {
        List<FilterColumn> columns = new ArrayList<>();
        Meta.get(billFormId).list("filters").forEach(f -> columns.add(new FilterColumn(f)));
        FilterContainerInitEvent e = new FilterContainerInitEvent(this, columns);
        initListeners.forEach(l -> l.filterContainerInit(e));
    }

    /** A search with the fast filter text and common filter values (field to values). */
    public void search(String fastText, Map<String, List<Object>> common) {
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        List<Map<String, List<Object>>> fast = new ArrayList<>();
        if (fastText != null) {
            Map<String, List<Object>> f = new HashMap<>();
            f.put("FieldName", new ArrayList<>(Meta.get(billFormId).list("fastFilters")));
            f.put("Value", new ArrayList<>(Arrays.asList((Object[]) fastText.split(","))));
            fast.add(f);
        }
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        common.forEach((field, vals) -> {
            Map<String, List<Object>> c = new HashMap<>();
            c.put("FieldName", new ArrayList<>(Arrays.asList((Object) field)));
            c.put("Value", vals);
            custom.add(c);
        });
        values.put("fastfilter", fast);
        values.put("customfilter", custom);
        Host.log("search: " + getKey() + " fast " + fastText + " common " + common);
        SearchClickEvent e = new SearchClickEvent(this, values, new FilterModel());
        new ArrayList<>(searchClickListeners).forEach(l -> l.search(e));
    }
}
