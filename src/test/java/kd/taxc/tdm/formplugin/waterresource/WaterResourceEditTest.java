/*
 * Tests the water-resource bill opened from a declaration with an org, month and tax authority.
 * Choosing a source and a start date snaps the period to whole months or quarters, brings the
 * previous quantity and rebuilds sub-item rows, and save refuses a period outside the declaration.
 * Further tests cover the selector filters, refusals on import and the list view.
 */
package kd.taxc.tdm.formplugin.waterresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class WaterResourceEditTest {
	@Before
	public void setUp() {
		Seed.example("data-i15.json");
		Host.login(1L, 100L);
	}

	/**
	 * Opens a new bill with the declaration context the form reads: org 100, declaration month
	 * April 2026 and authority 2501; the false flag is the harness's other open mode.
	 */
	private static FormView behind() {
		Map<String, Object> params = new HashMap<>();
		params.put("orgid", 100L);
		params.put("declaremonth", "2026-04-01");
		params.put("taxauthority", "2501");
		return Host.open("tdm_water_resource", null, params, false);
	}

	@Test
	public void monthlyPeriodBringsPreviousQuantityAndMustFitTheDeclaration() {
		FormView view = behind();
		IDataModel model = view.getModel();
		model.setValue("taxsource", 2401L);
		// Source 2401 is monthly, so 10 March becomes 1 to 31 March, and the previous quantity of
		// 120 is brought in.
		model.setValue("skssqq", Store.toDate("2026-03-10"));
		assertEquals(Store.toDate("2026-03-01"), model.getValue("skssqq"));
		assertEquals(Store.toDate("2026-03-31"), model.getValue("skssqz"));
		assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) model.getValue("sqljqsl")));
		assertTrue(view.invokeOperation("save").isSuccess());
		model.setValue("skssqq", Store.toDate("2026-01-05"));
		// A January start lies outside the April declaration, so save returns null and shows the
		// tip.
		assertEquals(null, view.invokeOperation("save"));
		assertTrue(Host.log().contains("tip: 选择的税款所属期起止不满足当前申报日期范围内，请修改。"));
	}

	@Test
	public void saveWithoutSourceOrPeriodLeavesThePeriodCheck() {
		FormView view = behind();
		// With no source or no period the range check is not reached and save still returns a
		// result.
		assertTrue(view.invokeOperation("save") != null);
		view.getModel().setValue("taxsource", 2401L);
		assertTrue(view.invokeOperation("save") != null);
		assertFalse(Host.log().contains("tip: 选择的税款所属期起止不满足当前申报日期范围内，请修改。"));
	}

	@Test
	public void quarterlyVersionBRebuildsSubItemRows() {
		IDataModel model = behind().getModel();
		model.setValue("taxsource", 2402L);
		// Source 2402 is quarterly, so 10 February becomes 1 January, and two sub-item rows are
		// rebuilt, the first with a previous quantity of 57 and the second with 0.
		model.setValue("skssqq", Store.toDate("2026-02-10"));
		assertEquals(Store.toDate("2026-01-01"), model.getValue("skssqq"));
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals(0, new BigDecimal(57).compareTo((BigDecimal) model.getValue("sqljqslb", 0)));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("sqljqslb", 1)));
	}

	@Test
	public void sourceSelectorKeepsOrgAndTaxAuthorityFilters() {
		FormView view = behind();
		// Only the two sources matching org 100 and authority 2501 are offered, and clearing the
		// org empties the list.
		List<DynamicObject> found = view.f7("taxsource", -1);
		assertEquals(2, found.size());
		view.getModel().setValue("taxsource", 2402L);
		assertEquals(2, view.f7("zszm", -1).size());
		view.getModel().setValue("org", null);
		assertTrue(view.f7("taxsource", -1).isEmpty());
	}

	@Test
	public void importRefusesUnusableOrgsAndListCopiesVersionAQuantities() {
		ImportLogger logger = Imports.run("tdm_water_resource", JSON.parseArray("["
				+ "{\"billno\":\"WR-1\",\"org\":{\"number\":\"A001\"},\"taxsource\":{\"number\":\"WS-A\"}},"
				+ "{\"billno\":\"WR-2\",\"org\":{\"number\":\"B001\"},\"taxsource\":{\"number\":\"WS-D\"}}]"), new HashMap<>());
		// Row 2, for org B001, is refused and row 1 is imported.
		assertEquals("[2]", logger.getFailed().toString());
		List<DynamicObject> rows = Host.list("tdm_water_resource", new HashMap<>()).rows();
		assertEquals(120, rows.get(0).getBigDecimal("entryentity.sqljqslb").intValue());
		// Only the first listed bill has a sub-item quantity of 120; the second has no such
		// property at all.
		assertFalse(rows.get(1).containsProperty("entryentity.sqljqslb"));
	}
}
