// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ControlFilters getControlFilters();

    ListSelectedRowCollection getSelectedRows();
}
