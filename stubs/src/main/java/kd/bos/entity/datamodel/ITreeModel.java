// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/** The left tree of a tree list: its root, the filter its nodes are loaded under, the current node. */
public interface ITreeModel {
    TreeNode getRoot();

    List<QFilter> getTreeFilter();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    /** Loads the node's children through the list's refreshNode event. */
    TreeNode refreshNode(Object nodeId);
}
