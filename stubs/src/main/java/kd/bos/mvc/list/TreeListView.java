// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.host.ListView;

/** The tree part of a tree list; plugins may give their own (createTreeListView), the host binds it. */
public class TreeListView {
    private ITreeModel treeModel;
    private TreeView treeView;

    public void bind(ListView view, ITreeModel treeModel) {
        this.treeModel = treeModel;
        this.treeView = new TreeView("treeview", view);
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public void focusRootNode() {
        treeModel.setCurrentNodeId(treeModel.getRoot().getId());
    }

    public void refreshTreeNode(String nodeId) {
        treeModel.refreshNode(nodeId);
    }

    /** Reloads the root's children. */
    public void refresh() {
        refreshTreeNode(treeModel.getRoot().getId());
    }
}
