// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.mvc.list.TreeListView;

public class CreateTreeListViewEvent extends EventObject {
    private TreeListView view;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }

    public TreeListView getView() {
        return view;
    }

    public void setView(TreeListView view) {
        this.view = view;
    }
}
