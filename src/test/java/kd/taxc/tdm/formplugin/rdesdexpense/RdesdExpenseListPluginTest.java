/*
 * Checks that running the whlx operation on the tdm_rdesd_expense list, as user 1 at org 100,
 * leaves a tpo_rdesd_expense_type list as the current view, shown in a new main tab.
 */
package kd.taxc.tdm.formplugin.rdesdexpense;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class RdesdExpenseListPluginTest {
	@Test
	public void whlxOpensExpenseTypeListInNewTab() {
		Seed.load();
		Host.login(1L, 100L);
		Host.list("tdm_rdesd_expense", new HashMap<>()).operate("whlx");
		ListView types = (ListView) Host.current();
		assertEquals("tpo_rdesd_expense_type", types.getBillFormId());
		assertEquals(ShowType.MainNewTabPage, types.getFormShowParameter().getOpenStyle().getShowType());
	}
}
