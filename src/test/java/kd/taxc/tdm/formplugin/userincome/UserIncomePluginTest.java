/*
 * Tests the income form. The tax period limits the projects offered, a project resets amounts and
 * shows or relabels columns, choosing a person fills in their reduction, and the org defaults from
 * the login.
 */
package kd.taxc.tdm.formplugin.userincome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class UserIncomePluginTest {
	@Test
	public void projectSetsColumnsAndPersonFillsReduction() {
		Seed.example("data-i14.json");
		Host.login(1L, 100L);
		FormView view = Host.open("tdm_user_income", null, new HashMap<>());
		IDataModel model = view.getModel();
		// The tax period is set first because the project selector filters on it, giving three
		// projects for February 2026.
		model.setValue("taxperiod", Store.toDate("2026-02-01"));
		assertEquals(Arrays.asList(8301L, 8302L, 8303L), ids(view.f7("project", -1)));
		model.createNewEntryRow("detailentry");
		model.setValue("yssr", new BigDecimal("8000"), 0);
		// Choosing project 8303 zeroes the 8000 already entered, relabels "other" and makes the
		// listed columns visible.
		model.setValue("project", 8303L);
		assertEquals(BigDecimal.ZERO, model.getValue("yssr", 0));
		assertTrue(Host.log().contains("caption: other 其他扣除"));
		assertTrue(Host.log().contains("visible: tdm_user_income [yssr, cost, bqmssrhj, healthinsurance, taxdeferral, allowdeduct, other, payable, payabletaxamount, retaxamount, paidalreadyamount, taxrefundamount, notes, reduction] true"));
		assertEquals(Arrays.asList(6102L, 6103L, 6201L, 6202L, 6203L, 6204L), ids(view.f7("name", 0)));
		// Person 6103 has no reduction and leaves the field null, while 6102 fills in reduction
		// 8101.
		model.setValue("name", 6103L, 0);
		assertEquals(null, model.getValue("reduction", 0));
		model.setValue("name", 6102L, 0);
		assertEquals(8101L, Seed.pk(model, "reduction", 0));
		Host.login(1L, 300L);
		assertEquals(100L, Seed.pk(Host.open("tdm_user_income", null, new HashMap<>()).getModel(), "org"));
	}

	/**
	 * Maps selector rows to their ids, keeping the order the selector returned.
	 */
	private static List<Long> ids(List<DynamicObject> rows) {
		return rows.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
	}
}
