// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.host.ListView;

/** The left tree control: a node click makes it current and filters the list by it. */
public class TreeView extends Control {
    public TreeView(String key, ListView view) {
        super(key, view);
    }

    public void updateNode(TreeNode node) {
    }

    public void focusNode(TreeNode node) {
        ((ListView) getView()).getTreeListView().getTreeModel().setCurrentNodeId(node.getId());
    }

    public void treeNodeClick(String parentId, String nodeId) {
        ListView view = (ListView) getView();
        view.getTreeListView().getTreeModel().setCurrentNodeId(nodeId);
        Host.log("tree: clicked " + nodeId);
        view.printRows();
    }
}
