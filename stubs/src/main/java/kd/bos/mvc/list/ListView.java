// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.host.FormView;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

/** A list's view; a tree list also has its tree part. */
public abstract class ListView extends FormView implements IListView {
    public ListView(ListShowParameter parameter, FormView parent, String entity, List<String> pluginClasses) {
        super(parameter, parent, entity, pluginClasses);
    }

    public abstract TreeListView getTreeListView();
}
