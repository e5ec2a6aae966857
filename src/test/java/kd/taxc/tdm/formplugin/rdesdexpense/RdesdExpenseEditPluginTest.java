/*
 * Tests the expense bill. A new bill takes the user's tax org. A start date on the 1st sets the
 * end date to the month's last day, and any other day is refused. Selectors filter by permission
 * and by the chosen tax org. Import fills the end date and fails a row whose date uses another
 * format.
 */
package kd.taxc.tdm.formplugin.rdesdexpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class RdesdExpenseEditPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i15.json");
	}

	@Test
	public void billDefaultsTaxOrgAndEndsAtMonthEnd() {
		// User 2 logs in on org 100, yet the tax org defaults to 200.
		Host.login(2L, 100L);
		FormView view = Host.open("tdm_rdesd_expense", null, new HashMap<>());
		assertEquals(200L, Seed.pk(view.getModel(), "taxorg"));
		view.getModel().setValue("startdate", Store.toDate("2026-02-01"));
		// 2026 is not a leap year, so a February start gives an end date of the 28th.
		assertEquals(Store.toDate("2026-02-28"), view.getModel().getValue("enddate"));
		view.getModel().setValue("startdate", Store.toDate("2026-03-15"));
		// A mid-month start only logs the error, and the earlier end date stays.
		assertTrue(Host.log().contains("error: 开始时间只能选择每个月1号。"));
		assertEquals(Store.toDate("2026-02-28"), view.getModel().getValue("enddate"));
		view.getModel().setValue("startdate", null);
		// Clearing the start date clears the end date too.
		assertNull(view.getModel().getValue("enddate"));
		// The start picker offers 12 selectable dates for 2026.
		assertEquals(12, ((DateTimeEdit) view.getControl("startdate")).openPicker(2026).getIncludeDates().size());
	}

	@Test
	public void selectorsFilterByPermissionEnableAndChosenOrg() {
		Host.login(2L, 100L);
		FormView view = Host.open("tdm_rdesd_expense", null, new HashMap<>());
		// User 2 may pick one tax org, and the type selector's first item is 8001.
		assertEquals(1, view.f7("taxorg", -1).size());
		assertEquals(8001L, view.f7("type", -1).get(0).getLong("id"));
		// Org 200's project and the one of no org, not org 100's.
		assertEquals(2, view.f7("baseproject", -1).size());
		view.getModel().setValue("taxorg", null);
		// With no tax org chosen, the project selector is empty and logs an error.
		assertTrue(view.f7("baseproject", -1).isEmpty());
		assertTrue(Host.log().contains("error: 请先选择税务组织。"));
	}

	@Test
	public void importFillsEndDateAndRefusesBadDates() {
		ImportLogger logger = Imports.run("tdm_rdesd_expense", JSON.parseArray("["
				+ "{\"billno\":\"RE-1\",\"taxorg\":{\"number\":\"A001\"},\"startdate\":\"2026-02-01\"},"
				+ "{\"billno\":\"RE-2\",\"taxorg\":{\"number\":\"A001\"},\"startdate\":\"2026/02/01\"}]"), new HashMap<>());
		// RE-1 saves with an end date of 28 February and data source B.
		DynamicObject saved = Store.find("tdm_rdesd_expense", new QFilter("billno", "=", "RE-1").toArray()).get(0);
		assertEquals(Store.toDate("2026-02-28"), saved.getDate("enddate"));
		assertEquals("B", saved.getString("datasource"));
		// RE-2 gives its date with slashes, and as row 2 it is the only failure.
		assertEquals("[2]", logger.getFailed().toString());
	}
}
