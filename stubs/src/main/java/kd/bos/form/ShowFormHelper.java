// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style) {
        return createShowListForm(formId, isLookUp, f7Style, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(formId);
        p.setLookUp(isLookUp);
        return p;
    }
}
