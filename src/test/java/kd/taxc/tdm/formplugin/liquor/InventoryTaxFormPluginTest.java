/*
 * Drives the liquor inventory form through the test host. Changing the org fills the tax org and
 * currency from seeded data. A save is refused and writes nothing until the org is changed again.
 * setUp reseeds and logs in before each test.
 */
package kd.taxc.tdm.formplugin.liquor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class InventoryTaxFormPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i9.json");
		Host.login(1L, 100L);
	}

	@Test
	public void orgFillsTaxOrgAndCurrencyAndSaveNeedsATaxOrg() {
		// A null primary key opens a new bill, and the quantity format update is logged during the
		// open, before any value is set.
		FormView view = Host.open("tdm_liquor_inventory", null, new HashMap<>());
		assertTrue(Host.log().contains("action: updateFmt quantity"));
		IDataModel model = view.getModel();
		model.setValue("org", 300L);
		assertEquals(100L, Seed.pk(model, "taxorg"));
		assertEquals(61L, Seed.pk(model, "currency"));
		view.click("bar_save");
		// Org 300 maps to tax org 100 and currency 61, yet the save is refused and the store stays
		// empty.
		assertTrue(Host.log().contains("error: 当前税务组织不可用，无法执行当前操作。"));
		assertTrue(Store.rows("tdm_liquor_inventory").isEmpty());
		// An org with no default tax org or accounting info keeps the values it had.
		model.setValue("org", 200L);
		assertEquals(100L, Seed.pk(model, "taxorg"));
		assertEquals(61L, Seed.pk(model, "currency"));
		// Org 100 brings its own currency, 62; after this change the same save writes one row.
		model.setValue("org", 100L);
		assertEquals(62L, Seed.pk(model, "currency"));
		view.click("bar_save");
		assertEquals(1, Store.rows("tdm_liquor_inventory").size());
		// Nothing in this flow fills unitid, so it is still null after the save.
		assertNull(model.getValue("unitid"));
	}
}
