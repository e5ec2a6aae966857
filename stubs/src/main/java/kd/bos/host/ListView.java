// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/** An entity's list: common filter columns, control filters, selected rows, operations on them. */
public class ListView extends FormView implements IListView {
    private final List<FilterColumn> columns = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<Object> selected = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, parameter.getBillFormId(), Meta.get(parameter.getBillFormId()).list("listPlugins"));
        for (String f : meta.list("filters")) {
            columns.add(new FilterColumn(f));
        }
    }

    public String getBillFormId() {
        return entity;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public List<FilterColumn> getColumns() {
        return columns;
    }

    /** filterContainerInit, then the columns' values become the control filters. */
    public void filterContainerInit() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(args);
        }
        for (FilterColumn c : columns) {
            if (c.getDefaultValue() != null) {
                setFilter(c.getFieldName(), c.getDefaultValue());
            }
        }
    }

    public void setFilter(String field, Object value) {
        controlFilters.getFilter(field).clear();
        if (value != null) {
            controlFilters.getFilter(field).add(value);
        }
        Host.log("filter: " + entity + " " + field + " = " + value);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        plugins.forEach(p -> out.add((AbstractListPlugin) p));
        return out;
    }

    /** The rows the list's data provider gives for the control filters; plugins may replace the provider. */
    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn c : columns) {
            if (!controlFilters.getFilter(c.getFieldName()).isEmpty()) {
                filters.add(new QFilter(c.getFieldName(), "in", controlFilters.getFilter(c.getFieldName())));
            }
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        args.setListDataProvider(new ListDataProvider());
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider();
        provider.setQuery(entity, filters);
        return provider.getData(0, 10000);
    }

    public void select(List<Object> pks) {
        selected.clear();
        selected.addAll(pks);
    }

    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : selected) {
            DynamicObject obj = Store.load(entity, pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    /** A list's "new" opens the bill after beforeShowBill; other operations run on the selection. */
    @Override
    public void operate(String key) {
        if ("new".equals(meta.opType(key))) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(entity);
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
            listPlugins().forEach(l -> l.beforeShowBill(e));
            showForm(p);
        } else {
            invokeOperation(key);
        }
    }
}
