/*
 * Serves the account tree and account deletion for the tdm_account entity. queryChildNode builds
 * one tree level at a time, getChildrenDynamicObject expands a selection to its whole subtree, and
 * checkRefrenceResult finds which of those accounts records of another entity still point to. The
 * two delete methods remove accounts and their summary records by id. The methods share no state,
 * and each one runs its own queries.
 */
package kd.taxc.tdm.business.account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 科目业务
 */
public class TaxcAccountBusiness {

    private static final String TDM_ACCOUNT = "tdm_account";
    private static final String TDM_ACCOUNT_SUMMARY = "tdm_account_summary";
    /**
     * Fields read by every account query: isleaf decides whether a tree node gets a child list,
     * and parent drives the subtree walk.
     */
    private static final String SELECT_FIELDS = "id,number,name,parent,isleaf";
    /** 左树根节点 */
    private static final String ROOT_ID = "0";

    /**
     * The child nodes of a tree node under the tree filter: the root's children are the top-level
     * accounts. A leaf account gets no child list; any other gets an empty one, loaded when opened.
     */
    public static List<TreeNode> queryChildNode(String nodeId, List<QFilter> treeFilter, QFilter otherFilter) {
        // The tree filters and the extra filter are applied together with the parent condition;
        // either may be null and is then skipped.
        List<QFilter> filters = new ArrayList<>();
        if (treeFilter != null) {
            filters.addAll(treeFilter);
        }
        if (otherFilter != null) {
            filters.add(otherFilter);
        }
        if (ROOT_ID.equals(nodeId)) {
            // A top-level account stores either no parent or a parent of 0, so both count as
            // children of the root node "0".
            filters.add(new QFilter("parent", "is null").or(new QFilter("parent", "=", 0L)));
        } else {
            // Any other node id must be a numeric account id; a non-numeric id throws
            // NumberFormatException here.
            filters.add(new QFilter("parent", "=", Long.parseLong(nodeId)));
        }
        DynamicObjectCollection accounts = QueryServiceHelper.query(TDM_ACCOUNT, SELECT_FIELDS, filters.toArray(new QFilter[0]));
        // Sorts by number as text, so "1002" comes before "101"; String.valueOf turns a null
        // number into "null" instead of failing.
        accounts.sort((a, b) -> String.valueOf(a.getString("number")).compareTo(String.valueOf(b.getString("number"))));
        List<TreeNode> nodes = new ArrayList<>(accounts.size());
        for (DynamicObject account : accounts) {
            // The label joins number and name with a space, and the node being expanded becomes
            // the parent id.
            TreeNode node = new TreeNode(nodeId, account.getString("id"), account.getString("number") + " " + account.getString("name"));
            // A non-leaf account gets an empty child list so it shows as expandable; its children
            // come from a later call with its own id.
            if (!account.getBoolean("isleaf")) {
                node.setChildren(new ArrayList<>());
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * The selected accounts and all their descendants (id, number), in the org when one is given.
     */
    public static DynamicObjectCollection getChildrenDynamicObject(List<Object> pkIds, Long orgId) {
        // Null entries are skipped, and the rest are parsed from their string form, so both Long
        // and numeric String ids work.
        List<Long> parents = new ArrayList<>();
        for (Object pkId : pkIds) {
            if (pkId != null) {
                parents.add(Long.valueOf(pkId.toString()));
            }
        }
        QFilter orgFilter = orgId == null ? null : new QFilter("org", "=", orgId);
        // This first query keeps only ids that exist and match the org, so unknown ids drop out
        // here.
        DynamicObjectCollection result = QueryServiceHelper.query(TDM_ACCOUNT, SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", parents), orgFilter});
        // found holds every id already in the result, which prevents duplicates and keeps the walk
        // from revisiting an id.
        Set<Long> found = new HashSet<>();
        result.forEach(row -> found.add(row.getLong("id")));
        parents = new ArrayList<>(found);
        // Breadth-first walk: each pass queries the children of the previous level and stops when
        // a level adds no new id. Example: selecting 1001 with child 100101 and grandchild
        // 10010101 takes three child queries, and the third finds nothing new.
        while (!parents.isEmpty()) {
            DynamicObjectCollection children = QueryServiceHelper.query(TDM_ACCOUNT, SELECT_FIELDS, new QFilter[]{new QFilter("parent", "in", parents), orgFilter});
            parents = new ArrayList<>();
            for (DynamicObject child : children) {
                if (found.add(child.getLong("id"))) {
                    result.add(child);
                    parents.add(child.getLong("id"));
                }
            }
        }
        return result;
    }

    /**
     * The numbers of the accounts that stored records of the entity refer to, leaving out the
     * records deleted together with the accounts (those whose id is one of the accounts' ids).
     */
    public static List<String> checkRefrenceResult(String entityId, DynamicObjectCollection accounts) {
        Set<Long> ids = new HashSet<>();
        accounts.forEach(row -> ids.add(row.getLong("id")));
        // Collects the referenced account ids; the returned list follows the order of accounts,
        // not this set.
        Set<Long> referenced = new LinkedHashSet<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entityId, "id", new QFilter[]{new QFilter("id", "not in", ids)})) {
            collectReferences(record, ids, referenced);
        }
        List<String> numbers = new ArrayList<>();
        // Each referenced account is listed once, in the order of the given accounts, however many
        // records point to it.
        for (DynamicObject account : accounts) {
            if (referenced.contains(account.getLong("id"))) {
                numbers.add(account.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * Walks every property value of a record. A reference to a tdm_account object whose id is in
     * ids is recorded, and each entry-collection row is searched recursively, so references inside
     * entries and sub-entries count too. References to other entities and plain values are
     * ignored.
     */
    private static void collectReferences(DynamicObject record, Set<Long> ids, Set<Long> referenced) {
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (TDM_ACCOUNT.equals(ref.getDataEntityType().getName()) && ids.contains(ref.getLong("id"))) {
                    referenced.add(ref.getLong("id"));
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    collectReferences(row, ids, referenced);
                }
            }
        }
    }

    /**
     * Removes the summary records of the accounts (a summary record has its account's id).
     */
    public static void deleteAccountSummaryByIds(List<Object> ids) {
        // Takes the same id list as deleteAccountByIds, because a summary record shares its
        // account's id.
        DeleteServiceHelper.delete(TDM_ACCOUNT_SUMMARY, ids.toArray());
    }

    public static void deleteAccountByIds(List<Object> ids) {
        // Deletes only the ids given; descendants are not added here, and getChildrenDynamicObject
        // can supply them.
        DeleteServiceHelper.delete(TDM_ACCOUNT, ids.toArray());
    }
}
