// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Host;
import kd.bos.host.ListView;

/**
 * A tree control. In a tree list a node click makes it current and filters the list by it; on a
 * form it shows the nodes given to it and a node click fires its listeners.
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    private ListView treeList() {
        return getView() instanceof ListView && ((ListView) getView()).getTreeListView() != null ? (ListView) getView() : null;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        Host.log("tree: " + getKey() + " node " + node.getId() + " " + node.getText());
    }

    public void expand(String nodeId) {
        Host.log("tree: " + getKey() + " expand " + nodeId);
    }

    public void updateNode(TreeNode node) {
    }

    public void focusNode(TreeNode node) {
        ListView view = treeList();
        if (view != null) {
            view.getTreeListView().getTreeModel().setCurrentNodeId(node.getId());
        } else {
            Host.log("tree: " + getKey() + " focus " + node.getId());
        }
    }

    public void treeNodeClick(String parentId, String nodeId) {
        ListView view = treeList();
        if (view != null) {
            view.getTreeListView().getTreeModel().setCurrentNodeId(nodeId);
            Host.log("tree: clicked " + nodeId);
            view.printRows();
            return;
        }
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        new ArrayList<>(treeNodeClickListeners).forEach(l -> l.treeNodeClick(e));
    }
}
