package kd.taxc.tdm.formplugin.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树工具
 */
public class TreeUtils extends kd.taxc.tdm.common.util.TreeUtils {

	public static Map<String, Object> convertParam(String key, Object value) {
		Map<String, Object> param = new HashMap<>(1);
		param.put(key, value);
		return param;
	}

	/**
	 * The tax orgs whose fields equal every value of the condition.
	 */
	public static DynamicObjectCollection queryOrgListByCondition(Map<String, Object> condition) {
		QFilter filter = new QFilter("fistax", "=", Boolean.TRUE);
		for (Map.Entry<String, Object> entry : condition.entrySet()) {
			filter.and(entry.getKey(), "=", entry.getValue());
		}
		return QueryServiceHelper.query("bos_org", "id, number, name", filter.toArray());
	}

	/**
	 * Links the flat nodes by parent id, shows the root (the node whose parent is not among them)
	 * in the tree, and keeps the whole tree in the page cache for getTreeNode.
	 */
	public static void build(TreeView tree, List<TreeNode> nodeList, IPageCache pageCache, boolean expand) {
		Map<String, TreeNode> nodes = new HashMap<>(nodeList.size());
		for (TreeNode node : nodeList) {
			nodes.put(node.getId(), node);
		}
		TreeNode root = null;
		for (TreeNode node : nodeList) {
			TreeNode parent = nodes.get(node.getParentid());
			if (parent == null && root == null) {
				root = node;
			} else if (parent != null) {
				parent.addChild(node);
			}
		}
		if (root == null) {
			return;
		}
		root.setIsOpened(expand);
		tree.addNode(root);
		if (expand) {
			tree.expand(root.getId());
		}
		pageCache.put(tree.getKey() + "_tree", SerializationUtils.toJsonString(root));
	}

	/**
	 * The node of the given id from the tree that build kept in the page cache, or null.
	 */
	public static TreeNode getTreeNode(IPageCache pageCache, TreeView tree, String nodeId) {
		String cache = pageCache.get(tree.getKey() + "_tree");
		if (cache == null) {
			return null;
		}
		TreeNode root = SerializationUtils.fromJsonString(cache, TreeNode.class);
		return root.getTreeNode(nodeId, Integer.MAX_VALUE);
	}
}
