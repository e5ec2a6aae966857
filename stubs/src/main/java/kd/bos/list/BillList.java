// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.Host;
import kd.bos.host.ListView;

/** The list's grid "billlistap": its selected rows, and a refresh. */
public class BillList extends Control {
    public BillList(String key, IListView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void refresh() {
        Host.log("refresh: " + ((IListView) getView()).getBillFormId());
    }

    /** The row in focus: the clicked one, else the first selected. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object pk = ((ListView) getView()).currentPk();
        return pk == null ? null : new ListSelectedRow(pk);
    }

    public String getEntityId() {
        return ((IListView) getView()).getBillFormId();
    }
}
