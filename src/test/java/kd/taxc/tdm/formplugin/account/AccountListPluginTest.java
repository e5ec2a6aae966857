/*
 * Drives the account list of the example data as user 1 of org 100, checking its tree, org search,
 * opening from the trial balance report, and the delete and disable operations. Each test reseeds
 * a fresh host and reopens the shared list in setUp, so no test sees another's changes. Checks
 * read the tree model, the page cache, host log lines or store rows directly.
 */
package kd.taxc.tdm.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class AccountListPluginTest {
	private ListView list;

	@Before
	public void setUp() {
		Seed.example("data-i9.json");
		Host.login(1L, 100L);
		list = Host.list("tdm_account", new HashMap<>());
	}

	/**
	 * Finds the node from the root by id, searching 10 levels deep, and returns its children's ids
	 * in tree order; a leaf's child list is null, so calling this for a leaf would throw a
	 * NullPointerException.
	 */
	private List<String> children(String nodeId) {
		List<String> ids = new ArrayList<>();
		TreeNode node = list.getTreeListView().getTreeModel().getRoot().getTreeNode(nodeId, 10);
		node.getChildren().forEach(n -> ids.add(n.getId()));
		return ids;
	}

	/**
	 * Selects the rows, runs the delete and then answers yes to the question it leaves pending;
	 * the answer has to come after operate.
	 */
	private void delete(Object... pks) {
		list.select(Arrays.asList(pks));
		list.operate("donothingdelete");
		Host.answer(true);
	}

	@Test
	public void orgSearchNarrowsTheTreeAndChildNodesLoadWhenOpened() {
		// Before any search the root holds both orgs' top accounts; searching Org A drops 21 and
		// caches org 100 as the default org.
		assertEquals(Arrays.asList("11", "21", "12", "15"), children("0"));
		list.search("org.name", new ArrayList<>(Arrays.asList("Org A")));
		assertEquals(Arrays.asList("11", "12", "15"), children("0"));
		assertEquals("100", list.getPageCache().get("CACHE_DEFAULT_ORG"));
		// Children load only when a node is clicked: 12 is empty until clickNode, then shows 13,
		// and the list holds one row.
		assertTrue(children("12").isEmpty());
		list.clickNode("12");
		assertEquals(Arrays.asList("13"), children("12"));
		assertEquals(1, list.rows().size());
		// A non-leaf child can be opened in turn; a leaf has no child list.
		list.clickNode("13");
		assertNull(list.getTreeListView().getTreeModel().getRoot().getTreeNode("14", 10).getChildren());
		// A search for another org replaces the first org in the tree.
		list.search("org.name", new ArrayList<>(Arrays.asList("Org B")));
		assertEquals(Arrays.asList("21"), children("0"));
		assertEquals("200", list.getPageCache().get("CACHE_DEFAULT_ORG"));
	}

	@Test
	public void treeOpenedFromTheTrialBalanceReportKeepsToItsOrg() {
		// With the report as parent and its org set to 200, the tree shows only org 200's account
		// 21.
		FormView report = Host.open("tdm_trial_balance_report", null, new HashMap<>());
		report.getModel().setValue("org", 200L);
		list = Host.list("tdm_account", new HashMap<>(), report);
		assertEquals(Arrays.asList("21"), children("0"));
		assertEquals(1, list.rows().size());
	}

	@Test
	public void deleteRunsAsAJobRefusedWithTheReferencedNumbers() {
		list.search("org.id", new ArrayList<>(Arrays.asList("100")));
		delete(11L);
		// Account 11, number 1001, is referenced, so the delete writes both a user error and an
		// app log line; account 15 is refused through the summary table reference to 2001.
		assertTrue(Host.log().contains("error: 删除失败，“1001”数据已被引用。"));
		assertTrue(Host.log().contains("applog: tdm_account 删除 删除失败，“1001”数据已被引用。"));
		delete(15L);
		assertTrue(Host.log().contains("error: 删除失败，科目汇总表存在数据已被引用：2001。"));
		assertTrue(Host.log().contains("applog: tdm_account 删除 删除失败，“2001”数据已被引用。"));
		// Both refusals leave all six accounts in the store.
		assertEquals(6, Store.rows("tdm_account").size());
		// The account goes with its descendants and their summary records; the tree reloads.
		delete(12L);
		assertTrue(Host.log().contains("success: 删除成功"));
		// Account 14 sits under 13, which sits under 12, so deleting 12 removes it; summary record
		// 13 goes too while summary record 21 stays.
		assertNull(Store.load("tdm_account", 14L));
		assertNull(Store.load("tdm_account_summary", 13L));
		assertNotNull(Store.load("tdm_account_summary", 21L));
		assertEquals(Arrays.asList("11", "15"), children("0"));
	}

	@Test
	public void disableAsksOnlyForNonLeafAccountsAndNothingSelectedGivesATip() {
		// With nothing selected the delete gives only a tip.
		list.operate("donothingdelete");
		assertTrue(Host.log().contains("tip: 请选择要执行的数据。。"));
		list.select(Arrays.asList(11L));
		// Leaf account 11 is disabled at once, with no question, and its enable becomes "0".
		list.operate("donothingdisable");
		assertEquals("0", Store.load("tdm_account", 11L).getString("enable"));
		list.select(Arrays.asList(12L, 15L));
		list.operate("donothingdisable");
		// Of 12 and 15 only 1002 is named as having children; answering no leaves 15 enabled, and
		// a further answer returns false.
		assertTrue(Host.log().contains("confirm[disable]: 科目“1002”有下级科目，此次禁用将禁用基础资料所有下级基础资料，是否继续？"));
		Host.answer(false);
		assertEquals("1", Store.load("tdm_account", 15L).getString("enable"));
		assertFalse(Host.answer(true));
	}
}
