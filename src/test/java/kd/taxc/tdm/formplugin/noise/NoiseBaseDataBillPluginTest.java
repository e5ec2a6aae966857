/*
 * Exercises the noise base-data bill. The tax month must be set before entries can be added. The
 * source number fills the standard and the tax authority. Each entry's reading is compared with
 * that standard to give the decibels over and a band text. Confirming the production switch clears
 * the entries. setUp opens a fresh form for each test and keeps its view and model in fields that
 * both tests share.
 */
package kd.taxc.tdm.formplugin.noise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Model;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class NoiseBaseDataBillPluginTest {
	private FormView view;
	private Model model;

	@Before
	public void setUp() {
		Seed.example("data-i10.json");
		Host.login(1L, 100L);
		view = Host.open("tdm_noise_basedata", null, new HashMap<>());
		model = view.getModel();
	}

	@Test
	public void sourceStandardsBandsAndProductionConfirm() {
		// The org defaults to the org the user logged in with, 100.
		assertEquals(100L, Seed.pk(model, "org"));
		view.invokeOperation("newentry");
		// Adding an entry before the month is set only shows a tip and adds no row.
		assertTrue(Host.log().contains("tip: 请先选择税款所属月份"));
		model.setValue("month", Store.toDate("2026-01-01"));
		// Once the month is set, the source selector offers exactly one candidate.
		assertEquals(1, view.f7("sourcenumber", -1).size());
		model.setValue("sourcenumber", 20003L);
		assertEquals(60, model.getValue("zjstand"));
		assertEquals(30001L, Seed.pk(model, "taxauthority"));
		view.invokeOperation("newentry");
		model.setValue("zysd", "day", 0);
		model.setValue("jcfbs", 68, 0);
		// A reading of 68 against the standard of 60 gives 8 decibels over, which falls in the 7-9
		// band.
		assertEquals(8, model.getValue("cbfbs", 0));
		assertEquals("超标7-9分贝", model.getValue("sm", 0));
		model.setValue("zjstand", 55);
		// Lowering the standard recomputes the existing row 0: 68 - 55 = 13, which falls in the
		// 13-15 band.
		assertEquals("超标13-15分贝", model.getValue("sm", 0));
		model.setValue("zyproduction", "1");
		// Declining the confirmation puts the switch back to 0 and keeps the entry row.
		Host.answer(false);
		assertEquals("0", model.getValue("zyproduction"));
		assertEquals(1, model.getEntryRowCount("entryentity"));
		model.setValue("zyproduction", "1");
		Host.answer(true);
		// Accepting the confirmation removes every entry row.
		assertEquals(0, model.getEntryRowCount("entryentity"));
		model.setValue("org", 200L);
		// Under org 200 the save returns null and logs the unaudited-or-unavailable error.
		assertNull(view.invokeOperation("save"));
		assertTrue(Host.log().contains("error: 当前税务组织未审核或不可用，无法执行当前操作。"));
		// Stored bill 70001 opens with an empty org.
		assertNull(Host.open("tdm_noise_basedata", 70001L, new HashMap<>()).getModel().getValue("org"));
	}

	@Test
	public void readingNotOverStandardClearsItsOwnRowTax() {
		model.setValue("month", Store.toDate("2026-01-01"));
		model.setValue("sourcenumber", 20003L);
		// The confirmed switch empties the grid, so the two entries added next start it again and
		// row 0 is the first of them.
		view.invokeOperation("newentry");
		model.setValue("zyproduction", "1");
		Host.answer(true);
		view.invokeOperation("newentry");
		view.invokeOperation("newentry");
		model.setValue("dwse", new BigDecimal("1400"), 0);
		model.setValue("zysd", "night", 0);
		model.setValue("jcfbs", 50, 0);
		// A reading of 50 is not over the standard, so the row's excess is 0 and the text is the
		// bare noise label.
		assertEquals(0, model.getValue("cbfbs", 0));
		assertEquals("噪声", model.getValue("sm", 0));
		// The unit tax of 1400 set on that same row drops to zero.
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("dwse", 0)));
	}
}
