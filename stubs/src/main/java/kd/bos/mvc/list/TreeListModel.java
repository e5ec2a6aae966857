// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.host.Host;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/** A tree list's model: the root "0", whose children load when the tree is refreshed. */
public class TreeListModel implements ITreeModel {
    private final TreeNode root = new TreeNode("", "0", "root");
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final List<AbstractTreeListPlugin> plugins;
    private Object currentNodeId = "0";

    public TreeListModel(List<AbstractTreeListPlugin> plugins) {
        this.plugins = plugins;
        root.setChildren(new ArrayList<>());
    }

    public TreeNode getRoot() {
        return root;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object nodeId) {
        currentNodeId = nodeId;
    }

    public TreeNode refreshNode(Object nodeId) {
        TreeNode node = root.getTreeNode(String.valueOf(nodeId), Integer.MAX_VALUE);
        if (node == null) {
            return null;
        }
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        plugins.forEach(p -> p.refreshNode(e));
        if (e.getChildNodes() != null) {
            node.setChildren(e.getChildNodes());
        }
        Host.log("tree: " + node.getId() + " children " + node.getChildren());
        return node;
    }
}
