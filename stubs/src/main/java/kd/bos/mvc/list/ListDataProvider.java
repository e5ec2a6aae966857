// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Gives a list its rows: the stored records that pass the list's filters, in the order expression's order. */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderByExpr;
    private ListUserOption listUserOption = new ListUserOption();

    /** The host sets what the list shows before asking for rows. */
    public void setQuery(String entityId, List<QFilter> filters) {
        this.entityId = entityId;
        this.filters = filters;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> found = Store.find(entityId, filters.toArray(new QFilter[0]));
        if (orderByExpr != null) {
            found.sort(QFilter.order(orderByExpr));
        }
        int end = Math.min(found.size(), Math.min(start + limit, listUserOption.getMaxReturnData()));
        // List rows are query rows: their values are kept as set, with no field defaults.
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject record : found.subList(Math.min(start, end), end)) {
            rows.addNew().getValues().putAll(record.getValues());
        }
        return rows;
    }
}
