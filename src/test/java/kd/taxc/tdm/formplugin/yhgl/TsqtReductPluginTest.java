/*
 * Tests drive the reduction bill through the Host console: each test seeds the same data file and
 * logs in, then opens the bill. bill() opens it for a period and type, pick() adds persons through
 * the selection dialog, and amount() checks decimal fields. Failures are not thrown; they show up
 * as lines in Host.log(), so the assertions search that log.
 */
package kd.taxc.tdm.formplugin.yhgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class TsqtReductPluginTest {
	@Before
	public void setUp() {
		// Every test starts from this seed and a login with user 1 in org 100. Stored bill 7101
		// and the dialog's rows come from the seed.
		Seed.example("data-i14.json");
		Host.login(1L, 100L);
	}

	/**
	 * The period is set before the type. Opening a period that is already stored loads that bill
	 * (see id 7101 below), so the view returned may not be blank.
	 */
	private static FormView bill(String start, String end, String type) {
		FormView view = Host.open("tdm_tsqt_reduct", null, new HashMap<>());
		view.getModel().setValue("startdate", Store.toDate(start));
		view.getModel().setValue("enddate", Store.toDate(end));
		view.getModel().setValue("tsqttype", type);
		return view;
	}

	/**
	 * Clicks tb_new, takes the dialog that is then current, selects the given rows and confirms
	 * with btok.
	 */
	private static void pick(FormView bill, int... rows) {
		bill.click("tb_new");
		FormView dialog = Host.current();
		((EntryGrid) dialog.getControl("entryentity")).selectRows(rows);
		dialog.click("btok");
	}

	private static void amount(String expected, IDataModel model, String key, int row) {
		// compareTo ignores scale, so "750" matches 750.00. The tests pass row -1 for header
		// totals.
		assertEquals(expected + " " + key, 0, new BigDecimal(expected).compareTo((BigDecimal) model.getValue(key, row)));
	}

	@Test
	public void personsFromDialogGetMonthsAmountsAndTotals() {
		FormView view = bill("2026-03-01", "2026-03-31", "1");
		IDataModel model = view.getModel();
		assertEquals(new BigDecimal("9000"), model.getValue("dekcbzje"));
		pick(view, 0, 1);
		// A selection that contains a row with no months left is refused whole, so no row is
		// added, not even row 0.
		assertTrue(Host.log().contains("error: 勾选失败。第2行的本年度剩余可采集月份数为0，本年度内已无可采集额度。"));
		assertEquals(0, model.getEntryRowCount("entryentity"));
		pick(view, 0);
		assertEquals(6201L, model.getValue("specialid", 0));
		assertEquals(10, model.getValue("bndsykcjyfs", 0));
		assertEquals(3L, Seed.pk(model, "sjgzyfs", 0));
		// These figures fit 9000 − 1500 = 7500 for sywcjjmed, and 7500 − 750 = 6750 for sykcjjmed.
		amount("1500", model, "ycjjmed", 0);
		amount("750", model, "bqkcjjmed", 0);
		amount("6750", model, "sykcjjmed", 0);
		// With one row, the header total equals that row's 750.
		amount("750", model, "zzjytysb", -1);
		amount("7500", model, "sywcjjmed", 0);
		assertEquals(10, view.f7("sjgzyfs", 0).size());
		// Deleting the only row leaves entryentity1 empty and the header total back at 0.
		model.deleteEntryRow("entryentity", 0);
		assertEquals(0, model.getEntryRowCount("entryentity1"));
		amount("0", model, "zzjytysb", -1);
	}

	@Test
	public void eachPersonTypeGetsItsOwnTotal() {
		FormView view = bill("2026-03-01", "2026-03-31", "2");
		assertEquals(new BigDecimal("6000"), view.getModel().getValue("dekcbzje"));
		pick(view, 0, 1);
		IDataModel model = view.getModel();
		// Type "2" fills entryentity1 with one row per picked person.
		assertEquals(2, model.getEntryRowCount("entryentity1"));
		amount("1500", model, "jdlkpkrk", -1);
		amount("1000", model, "djsybnysry", -1);
		assertEquals(12, view.f7("sjgzyfs", 0).size());
		// Choosing 5L for sjgzyfs on row 0 raises jdlkpkrk from 1500 to 2500.
		view.pick("sjgzyfs", 0, 5L);
		amount("2500", model, "jdlkpkrk", -1);
	}

	@Test
	public void storedBillOpensPeriodIsCheckedAndTheListShowsItAsARange() {
		ListView list = Host.list("tdm_tsqt_reduct", new HashMap<>());
		// The list shows the start date as a "start~end" range.
		assertEquals("2026-02-01~2026-02-28", list.format(Store.load("tdm_tsqt_reduct", 7101L)).get("startdate"));
		FormView view = bill("2026-02-01", "2026-02-28", "1");
		assertEquals(7101L, view.getModel().getDataEntity().getLong("id"));
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
		view = bill("2026-03-01", "2026-03-31", "1");
		// A mid-month end date logs the error as the newest log line.
		view.getModel().setValue("enddate", Store.toDate("2026-03-15"));
		assertEquals("error: 请选择一个完整月份", Host.log().get(Host.log().size() - 1));
		view.getModel().setValue("startdate", Store.toDate("2026-04-01"));
		assertTrue(Host.log().contains("error: 所属期起不能晚于所属期止。"));
	}

	@Test
	public void licenceRefusalClearsOrgAndNewRowsNeedPermission() {
		FormView view = Host.open("tdm_tsqt_reduct", null, new HashMap<>());
		view.getModel().setValue("billno", "TR-X");
		// Setting billno leaves org null.
		assertNull(view.getModel().getValue("org"));
		// Same org as before, different user. tb_new then opens no dialog, so the bill stays
		// current.
		Host.login(2L, 100L);
		view = bill("2026-03-01", "2026-03-31", "1");
		view.click("tb_new");
		assertSame(view, Host.current());
	}
}
