/*
 * Exercises the element screens on the data-i15.json seed. The element result list formats values
 * and shows a no-data text that can be filtered on. In the calculate dialog, the element selector
 * hides elements already chosen, and the computing nodes follow the chosen element. The reference
 * view draws a tree for a referenced element and opens the form of a clicked node.
 */
package kd.taxc.tdm.formplugin.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class ElementPluginsTest {
	@Before
	public void setUp() {
		Seed.example("data-i15.json");
		Host.login(1L, 100L);
	}

	/**
	 * Collects the formatted value column of each row, so numbers come back as shown (for example
	 * percent text or the no-data text) rather than as stored.
	 */
	private static List<Object> values(ListView list) {
		List<Object> out = new ArrayList<>();
		list.rows().forEach(r -> out.add(list.format(r).get("value")));
		return out;
	}

	@Test
	public void resultListFormatsValuesAndFiltersNoData() {
		ListView list = Host.list("tdm_element_result", new HashMap<>());
		assertEquals("[1000, 12.50%, 无数据, 无数据]", values(list).toString());
		assertEquals("Revenue", list.format(list.rows().get(0)).get("name"));
		list.setFilter("value", "无数据");
		assertEquals("[无数据]", values(list).toString());
		// The calculate button opens the calculate dialog, which becomes the current form.
		list.click("calculate");
		assertEquals("tdm_calculate_dialog", Host.current().getEntityId());
	}

	@Test
	public void calculateDialogHidesChosenValuesAndSetsNodesByTimeType() {
		IDataModel model = Host.open("tdm_calculate_dialog", null, new HashMap<>()).getModel();
		// Host.current() is the dialog just opened; f7 on its entry needs the view, not only the
		// model.
		FormView view = Host.current();
		model.createNewEntryRow("elemententity");
		model.setValue("element", 3001L, 0);
		// The chosen element's computing nodes are written as a list wrapped in commas.
		assertEquals(",1,4,7,10,", model.getValue("computingnode", 0));
		model.createNewEntryRow("elemententity");
		// The selector for row 1 must leave out 3001, which row 0 already took.
		List<DynamicObject> offered = view.f7("element", 1);
		assertTrue(offered.stream().noneMatch(o -> o.getLong("id") == 3001L));
		model.setValue("element", 3003L, 1);
		assertEquals(",6,", model.getValue("computingnode", 1));
		model.setValue("element", 3004L, 1);
		// Element 3004 gives an empty node list, written as just the two commas.
		assertEquals(",,", model.getValue("computingnode", 1));
	}

	@Test
	public void referenceViewDrawsTreeOrTipsAndOpensNodes() {
		// elementindex is a JSON array of elements with name, id and number; each one becomes a
		// card entry row.
		FormView view = Host.open("tdm_element_indexview", null, Collections.singletonMap("elementindex",
				"[{\"name\":\"Revenue\",\"id\":\"3001\",\"number\":\"E1\"},{\"name\":\"Unused\",\"id\":\"3004\",\"number\":\"E4\"}]"));
		assertEquals(2, view.getModel().getEntryRowCount("t_tdm_element_info"));
		((CardEntry) view.getControl("t_tdm_element_info")).rowClick(0);
		String tree = Host.log().get(Host.log().size() - 1);
		// Tree node ids join the path from the element with hyphens, so 3101 under 3002 under 3001
		// reads 3001-3002-3101.
		assertTrue(tree.contains("\"id\":\"3001-3002-3101\"") && tree.contains("\"id\":\"3001-3102\""));
		((CardEntry) view.getControl("t_tdm_element_info")).rowClick(1);
		// Element 3004 is not referenced, so a tip is shown instead of a tree.
		assertTrue(Host.log().contains("tip: 元素未被引用"));
		// A custom event carrying a node id and dataType "risk" opens the risk sampling form as
		// the current form.
		view.customEvent("elementindex", "{\"id\":\"3102\",\"dataType\":\"risk\"}");
		assertEquals("tctrc_risk_sampling", Host.current().getEntityId());
	}
}
