/*
 * Checks the balance list's row order and how it puts opening and closing balances into the
 * originalcurrency and localcurrency columns, which this test treats as debit and credit. The
 * example data is reseeded before each test for user 1 of org 100.
 */
package kd.taxc.tdm.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class BalanceListPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i9.json");
		Host.login(1L, 100L);
	}

	/**
	 * Compares with BigDecimal equals, so scale counts; new BigDecimal(int) has scale 0. A null
	 * expectation means the column must be empty.
	 */
	private static void assertColumns(DynamicObject row, String prefix, Integer debit, Integer credit) {
		assertEquals(debit == null ? null : new BigDecimal(debit), row.get(prefix + "originalcurrency"));
		assertEquals(credit == null ? null : new BigDecimal(credit), row.get(prefix + "localcurrency"));
	}

	@Test
	public void balancesGoToDebitOrCreditColumnsByTypeThenSign() {
		List<DynamicObject> rows = Host.list("tdm_balance", new HashMap<>()).rows();
		// Latest period first, then bill number.
		assertEquals("B-2", rows.get(0).getString("billno"));
		assertEquals("B-1", rows.get(2).getString("billno"));
		// Debit and credit types decide the column.
		assertColumns(rows.get(2), "opening", 100, null);
		assertColumns(rows.get(2), "closing", null, 80);
		// Other types: zero or more is debit, less is credit shown without its sign.
		assertColumns(rows.get(0), "opening", null, 150);
		// A zero closing balance of another type goes to the debit column as 0, not empty, since
		// zero counts as debit.
		assertColumns(rows.get(0), "closing", 0, null);
		assertColumns(rows.get(1), "opening", 150, null);
		assertColumns(rows.get(1), "closing", null, 20);
		assertNull(rows.get(1).get("closingoriginalcurrency"));
	}
}
