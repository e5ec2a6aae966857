/*
 * Opens the finance report detail page for stored reports as different users and checks how it
 * shows, saves and locks them. The page loads the stored rows into its grid and writes edits back
 * on save. The record stays locked for the user who opened it until that page closes. A user
 * without edit rights sees save disabled. An amount beyond thirteen integer digits makes the save
 * throw without changing the stored value.
 */
package kd.taxc.tdm.formplugin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;

import kd.bos.exception.KDBizException;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class FinanceRptShowPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i12.json");
	}

	/**
	 * Logs in as the given user, then opens the detail page for the report sbbid (passed as a
	 * string) with the finance main list as parent; each call makes that user current.
	 */
	private static FormView open(long userId, long sbbid) {
		Host.login(userId, 1201L);
		return Host.open("tdm_finance_detail", null, Collections.singletonMap("sbbid", String.valueOf(sbbid)), true,
				Host.list("tdm_finance_main", new HashMap<>()));
	}

	@Test
	public void showSaveAndLock() {
		FormView view = open(1201L, 1261L);
		assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
		assertEquals(0, new BigDecimal("100.50").compareTo((BigDecimal) view.getModel().getValue("amount1", 0)));
		view.getModel().setValue("amount1", new BigDecimal("45.5"), 1);
		view.getModel().setValue("amount2", new BigDecimal("12"), 2);
		view.getModel().setValue("accountbookstype", "1");
		view.click("bar_save");
		// The edit of row 1 is saved into stored row 1272, and item 1213 still has exactly one
		// stored row, so the save did not add a duplicate.
		assertEquals(0, new BigDecimal("45.5").compareTo(Store.load("tdm_finance_lrb", 1272L).getBigDecimal("bqje")));
		assertEquals(1, Store.find("tdm_finance_lrb", kd.bos.orm.query.QFilter.of("reportitem = ?", 1213L).toArray()).size());
		assertEquals("1", Store.load("tdm_finance_main", 1261L).getString("accountbookstype"));

		FormView other = open(1203L, 1261L);
		// A second user opening the record while the first page is open gets the lock tip, and
		// that user's save is cancelled.
		assertTrue(Host.log().contains("tip: 财务甲正在编辑该记录，请稍后再试或联系管理员。"));
		other.click("bar_save");
		assertTrue(Host.log().contains("operation: save cancelled"));
		// Closing the first page releases its lock.
		Host.login(1201L, 1201L);
		view.close();
		open(1203L, 1261L);
		assertTrue(Host.log().contains("lock: tdm_finance_detail 1261 by 1203"));

		// A balance sheet: its stored amounts in their columns; a save updates the stored rows.
		FormView sheet = open(1201L, 1263L);
		// For the balance sheet, the second amount column is headed with the stored field ncye.
		assertTrue(Host.log().contains("column: entryentity amount2 header ncye"));
		assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) sheet.getModel().getValue("amount2", 1)));
		sheet.getModel().setValue("amount1", new BigDecimal("5100"), 0);
		sheet.click("bar_save");
		assertEquals(0, new BigDecimal("5100").compareTo(Store.load("tdm_finance_zcfzb", 1273L).getBigDecimal("qmye")));
		// There are still two stored rows after the save, so the rows were updated in place.
		assertEquals(2, Store.rows("tdm_finance_zcfzb").size());
	}

	@Test
	public void specialTypeColumnsAndViewOnlyWithoutPermission() {
		FormView view = open(1202L, 1262L);
		// User 1202 on report 1262 sees the snsszb column shown and filled, and save disabled.
		assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) view.getModel().getValue("snsszb", 0)));
		assertTrue(Host.log().contains("visible: tdm_finance_detail [snsszb] true"));
		assertTrue(Host.log().contains("enable: tdm_finance_detail [bar_save] false"));
	}

	@Test
	public void amountOverThirteenIntegerDigitsIsRefused() {
		FormView view = open(1201L, 1261L);
		// Thirteen integer digits plus two decimals are accepted and saved.
		view.getModel().setValue("amount1", new BigDecimal("1234567890123.45"), 0);
		view.click("bar_save");
		// Fourteen integer digits make the save throw KDBizException, with fail() guarding that it
		// does; the stored amount keeps the value of the previous save.
		view.getModel().setValue("amount1", new BigDecimal("12345678901234"), 0);
		try {
			view.click("bar_save");
			fail();
		} catch (KDBizException e) {
			assertEquals(0, new BigDecimal("1234567890123.45").compareTo(Store.load("tdm_finance_lrb", 1271L).getBigDecimal("bqje")));
		}
	}
}
