// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterModel;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ControlFilters;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

/** An entity's list: common filter columns, control filters, selected rows, operations on them. */
public class ListView extends kd.bos.mvc.list.ListView {
    private final List<FilterColumn> columns = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<Object> selected = new ArrayList<>();
    private Object focusPk;
    /** The pks of the rows the grid last showed. */
    private List<String> shown;
    private final BillList billList = new BillList("billlistap", this);
    private final Map<String, Object[]> ranges = new LinkedHashMap<>();
    private TreeListView treeListView;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, parameter.getBillFormId(), Meta.get(parameter.getBillFormId()).list("listPlugins"));
        for (String f : meta.list("filters")) {
            columns.add(new CommonFilterColumn(f));
            if (parameter.getCustomParam(f) != null) {
                columns.get(columns.size() - 1).getDefaultValues().add(parameter.getCustomParam(f));
            }
        }
        List<AbstractTreeListPlugin> treePlugins = treePlugins();
        if (!treePlugins.isEmpty()) {
            CreateTreeListViewEvent e = new CreateTreeListViewEvent(this);
            treePlugins.forEach(p -> p.createTreeListView(e));
            treeListView = e.getView() == null ? new TreeListView() : e.getView();
            treeListView.bind(this, new TreeListModel(treePlugins));
        }
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    /** The grid's columns, one per field of the entity: beforeCreateListColumns may remove some. */
    public void createListColumns() {
        List<IListColumn> listColumns = new ArrayList<>();
        model.getDataEntity().getDataEntityType().getProperties().values().stream()
                .filter(p -> !"entry".equals(p.getKind())).forEach(p -> listColumns.add(new ListColumn(p.getName())));
        int count = listColumns.size();
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, listColumns);
        listPlugins().forEach(p -> p.beforeCreateListColumns(args));
        if (listColumns.size() != count) {
            Host.log("columns: " + entity + " " + listColumns);
        }
    }

    /** A tree list: initializeTree, then the root's children load. */
    public void initializeTree() {
        if (treeListView != null) {
            treePlugins().forEach(p -> p.initializeTree(new EventObject(this)));
            treeListView.refresh();
        }
    }

    private List<AbstractTreeListPlugin> treePlugins() {
        List<AbstractTreeListPlugin> out = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractTreeListPlugin).forEach(p -> out.add((AbstractTreeListPlugin) p));
        return out;
    }

    /** Opens a node of the left tree (its children load) and clicks it. */
    public void clickNode(String nodeId) {
        TreeNode node = treeListView.getTreeModel().refreshNode(nodeId);
        if (node != null) {
            treeListView.getTreeView().treeNodeClick(node.getParentid(), nodeId);
        }
    }

    public void printRows() {
        ConsoleHost.printRows(this);
    }

    /** The grid "billlistap" is the list's BillList. */
    @Override
    public <T extends Control> T getControl(String key) {
        if ("billlistap".equals(key)) {
            return (T) billList;
        }
        return super.getControl(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selected) {
            DynamicObject obj = Store.load(entity, pk);
            rows.add(new ListSelectedRow(Store.pk(pk), obj == null ? null : obj.getString("number")));
        }
        return rows;
    }

    /** The search: filterContainerSearchClick with the custom filter of the field, then the field's filter. */
    public void search(String field, List<Object> values) {
        Map<String, List<Object>> custom = new HashMap<>();
        custom.put("FieldName", new ArrayList<>(Collections.singletonList(field)));
        custom.put("Value", values);
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", new ArrayList<>(Collections.singletonList(custom)));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(this, filterValues, new FilterModel()));
        listPlugins().forEach(p -> p.filterContainerSearchClick(args));
        setFilter(field, values.isEmpty() ? null : values.get(0));
    }

    /** A list opened with a close callback is a selector: closing returns its selected rows. */
    @Override
    public void close() {
        if (parameter.getCloseCallBack() != null && !selected.isEmpty()) {
            setReturnData(getSelectedRows());
        }
        super.close();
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
            if (!((CommonFilterColumn) c).getComboItems().isEmpty()) {
                Host.log("filter: " + entity + " " + c.getFieldName() + " items " + ((CommonFilterColumn) c).getComboItems());
            }
            if (c.getDefaultValues().size() == 2) {
                ranges.put(c.getFieldName(), c.getDefaultValues().toArray());
                Host.log("filter: " + entity + " " + c.getFieldName() + " from " + c.getDefaultValues().get(0) + " to " + c.getDefaultValues().get(1));
            }
        }
    }

    public void setFilter(String field, Object value) {
        List<Object> values = controlFilters.getFilter(filterKey(field));
        values.clear();
        if (value != null) {
            values.add(value);
        }
        Host.log("filter: " + entity + " " + field + " = " + value);
    }

    /** A column on a reference's name (x.name) holds the reference's pks: its control filter is x.id. */
    private String filterKey(String field) {
        String head = field.split("\\.")[0];
        DynamicProperty p = meta.entityType.getProperty(head);
        return field.equals(head + ".name") && p != null && "ref".equals(p.getKind()) ? head + ".id" : field;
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
            String field = c.getFieldName();
            List<Object> values = controlFilters.getFilter(filterKey(field));
            if (!values.isEmpty()) {
                // a column on a reference's name holds the reference's pks
                String head = field.split("\\.")[0];
                DynamicProperty p = meta.entityType.getProperty(head);
                boolean byPk = field.endsWith(".name") && p != null && "ref".equals(p.getKind());
                filters.add(values.size() == 1 ? new QFilter(byPk ? head : field, "=", values.get(0)) : new QFilter(byPk ? head : field, "in", values));
            }
        }
        if (((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
            filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        ranges.forEach((field, range) -> {
            filters.add(new QFilter(field, ">=", range[0] instanceof String ? Store.toDate(range[0]) : range[0]));
            filters.add(new QFilter(field, "<=", range[1] instanceof String ? Store.toDate(range[1]) : range[1]));
        });
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        listPlugins().forEach(p -> p.setFilter(setFilter));
        if (treeListView != null) {
            // The current tree node: a node other than the root shows its children.
            Object nodeId = treeListView.getTreeModel().getCurrentNodeId();
            BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this);
            if (!treeListView.getTreeModel().getRoot().getId().equals(nodeId) && model.property("parent") != null) {
                e.getFilters().add(new QFilter("parent", "=", Store.pk(nodeId)));
            }
            treePlugins().forEach(p -> p.buildTreeListFilter(e));
            filters.addAll(e.getFilters());
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        args.setListDataProvider(new ListDataProvider());
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider();
        provider.setQuery(entity, filters);
        String entry = meta.json.getString("listEntry");
        if (entry == null) {
            return shown(provider.getData(0, 10000));
        }
        // A list that shows entry columns has a row per entry row, the record's fields beside the row's.
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : provider.getData(0, 10000)) {
            for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
                DynamicObject row = new DynamicObject(obj.getDataEntityType());
                row.getValues().putAll(obj.getValues());
                entryRow.getValues().forEach((k, v) -> row.getValues().put("id".equals(k) ? entry + "id" : k, v));
                rows.add(row);
            }
        }
        return shown(rows);
    }

    private List<DynamicObject> shown(List<DynamicObject> rows) {
        shown = new ArrayList<>();
        rows.forEach(r -> shown.add(String.valueOf(r.getPkValue())));
        return rows;
    }


    /** The list's columns (metadata "columns"). */
    public List<String> columns() {
        return meta.list("columns");
    }

    /** A row's columns as shown: packageData on the list plugins may replace a cell's text. */
    public Map<String, Object> format(DynamicObject row) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<AbstractListPlugin> listPlugins = listPlugins();
        for (String col : columns()) {
            PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(col) { }, row);
            listPlugins.forEach(p -> p.packageData(e));
            Object v = row.get(col);
            out.put(col, e.getFormatValue() != null ? e.getFormatValue() : Store.printable(v));
        }
        return out;
    }

    /** A lookup list's OK returns its selected rows that it lists to the form that opened it. */
    @Override
    public void click(String key) {
        if (!((ListShowParameter) parameter).isLookUp() || !"btnok".equals(key)) {
            super.click(key);
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject row : rows()) {
            if (selected.stream().anyMatch(pk -> String.valueOf(pk).equals(String.valueOf(row.getPkValue())))) {
                rows.add(new ListSelectedRow(row.getPkValue()));
            }
        }
        returnDataToParent(rows);
        close();
    }

    /** A click on the hyperlink cell of the row pk: billListHyperLinkClick, then (not cancelled) the row's bill opens. */
    public void hyperLinkClick(String field, Object pk) {
        focusPk = pk;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(billList, field, 0, new ListSelectedRow(pk)));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            Host.open(entity, pk, new HashMap<>(), true, this);
        }
    }

    /** The row in focus: the clicked one, else the first selected. */
    public Object currentPk() {
        return focusPk != null ? focusPk : selected.isEmpty() ? null : Store.pk(selected.get(0));
    }

    /** Selects the rows of the pks that the list shows, or would show when refreshed; another pk is refused. */
    public void select(List<Object> pks) {
        focusPk = null;
        selected.clear();
        List<String> before = shown;
        rows();
        for (Object pk : pks) {
            if (before.contains(String.valueOf(pk)) || shown.contains(String.valueOf(pk))) {
                selected.add(pk);
            } else {
                Host.log("not in the list: " + pk);
            }
        }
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
