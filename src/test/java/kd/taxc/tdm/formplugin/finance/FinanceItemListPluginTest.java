/*
 * Works the finance item list page on the data-i12.json seed: a tree of item groups, an entry grid
 * of items, a filter container and operation buttons. The test clicks tree nodes, runs disable,
 * delete and export on selected rows, then searches and refreshes. It checks the grid's item
 * numbers after each step, showing that the grid is reloaded after operations and that a refresh
 * reapplies the last search.
 */
package kd.taxc.tdm.formplugin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class FinanceItemListPluginTest {
	/**
	 * The page opened fresh in setUp; numbers and select act on its grid.
	 */
	private FormView view;

	@Before
	public void setUp() {
		Seed.example("data-i12.json");
		Host.login(1201L, 1201L);
		view = Host.open("tdm_finance_item", null, new HashMap<>());
	}

	/**
	 * Returns the item numbers in grid order, so assertions also check the sort order.
	 */
	private List<String> numbers() {
		List<String> out = new ArrayList<>();
		for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
			out.add(row.getString("number"));
		}
		return out;
	}

	/**
	 * Selects grid rows by index; the operation buttons act on these rows.
	 */
	private void select(int... rows) {
		((EntryGrid) view.getControl("entryentity")).selectRows(rows);
	}

	@Test
	public void treeSearchOperationsAndExport() {
		assertEquals(Arrays.asList("LR01", "LR02", "LR0201"), numbers());
		((TreeView) view.getControl("treeviewap")).treeNodeClick("0", "2");
		assertEquals(Collections.singletonList("ZC01"), numbers());
		((TreeView) view.getControl("treeviewap")).treeNodeClick(null, "0");
		assertEquals("LR01", numbers().get(0));

		// With nothing selected, disable only shows a tip.
		view.click("disable");
		assertTrue(Host.log().contains("tip: 请选择要执行的数据。"));
		select(0);
		view.click("disable");
		assertEquals("0", Store.load("tdm_item_lrb", 1211L).getString("enable"));
		// After an operation the list shows every item of the node, disabled ones too.
		assertEquals(Arrays.asList("LR01", "LR02", "LR0201", "LR03"), numbers());

		select(3);
		// Delete asks for confirmation first; the item stays stored until Host.answer(true)
		// confirms.
		view.click("delete");
		assertTrue(Store.load("tdm_item_lrb", 1214L) != null);
		Host.answer(true);
		assertNull(Store.load("tdm_item_lrb", 1214L));

		select(0, 1);
		view.click("exportdata");
		// Export logs a file URL for the download.
		assertTrue(Host.log().stream().anyMatch(l -> l.startsWith("url: file:")));

		((FilterContainer) view.getControl("filtercontainerap")).search("LR02", new HashMap<>());
		// A refresh reloads the single fast value from the page cache.
		view.click("tblrefresh");
		// A text search for LR02 keeps that item and its child LR0201.
		assertEquals(Arrays.asList("LR02", "LR0201"), numbers());
		// A search on the enabled items, then one with every filter cleared: a refresh and an operation show every item.
		FilterContainer filter = view.getControl("filtercontainerap");
		filter.search(null, Collections.singletonMap("enable", Arrays.asList((Object) "1")));
		view.click("tblrefresh");
		assertEquals(Arrays.asList("LR02", "LR0201"), numbers());
		filter.search(null, new HashMap<>());
		view.click("tblrefresh");
		assertEquals(Arrays.asList("LR01", "LR02", "LR0201"), numbers());
		select(1);
		view.click("disable");
		// After LR02 is disabled, every item of the node stays listed.
		assertEquals(Arrays.asList("LR01", "LR02", "LR0201"), numbers());
	}
}
