/*
 * Exercises the car and ship tax fund forms when they are launched from asset data, checking which
 * tax org, accounting org and tax authority each form derives from the asset's accounting org.
 * fromAssets builds the launch params for asset 91, number C-01. Each test reseeds the example
 * data and logs in to org 100; some switch the login to org 200 or seed extra org relations with
 * Store.seed before opening. The ship form keeps its tax org in orgfield rather than org, and its
 * test also covers the asset selector and import.
 */
package kd.taxc.tdm.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class CarShipTaxFundInfoPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i9.json");
		Host.login(1L, 100L);
	}

	/**
	 * The params a form receives when launched from asset data; the accounting org is passed as a
	 * string.
	 */
	private static Map<String, Object> fromAssets(String accountOrg) {
		Map<String, Object> params = new HashMap<>();
		params.put("source", "assetdata");
		params.put("assetids", Arrays.asList(91L));
		params.put("assetnumbers", Arrays.asList("C-01"));
		params.put("accountorg", accountOrg);
		return params;
	}

	@Test
	public void carBillBehindTheLicenceTakesAssetParamsTaxOfficeAndWholeYears() {
		Host.open("tdm_car_tax_fund_info", null, new HashMap<>());
		// Without asset params the car form is cancelled, which shows as the last log line.
		assertTrue(Host.log().get(Host.log().size() - 1).startsWith("open cancelled: tdm_car_tax_fund_info"));
		FormView view = Host.open("tdm_car_tax_fund_info", null, fromAssets("300"), false);
		IDataModel model = view.getModel();
		assertEquals(71L, Seed.pk(model, "taxauthority"));
		// The asset's number becomes the bill number, its one asset fills one assetdatas row, and
		// the selector offers that one asset.
		assertEquals("C-01", model.getValue("number"));
		assertEquals(1, model.getEntryEntity("assetdatas").size());
		assertEquals(100L, Seed.pk(model, "org"));
		assertEquals(0L, Seed.pk(model, "accountorg"));
		assertEquals(1, view.f7("assetdatas", -1).size());
		model.createNewEntryRow("entryentity");
		// Dates are widened to whole years: 2026-03-15 becomes 2026-01-01 and 2026-05-20 becomes
		// 2026-12-31.
		model.setValue("start", Store.toDate("2026-03-15"));
		model.setValue("end", Store.toDate("2026-05-20"));
		assertEquals(Store.toDate("2026-01-01"), model.getValue("start"));
		assertEquals(Store.toDate("2026-12-31"), model.getValue("end"));
		// Org 200 keeps these sources by accounting org, but the asset's accounting org 300 belongs
		// to tax org 100, which does not: no accounting org is written.
		Host.login(1L, 200L);
		model = Host.open("tdm_car_tax_fund_info", null, fromAssets("300"), false).getModel();
		assertEquals(100L, Seed.pk(model, "org"));
		assertEquals(0L, Seed.pk(model, "accountorg"));
		assertEquals(71L, Seed.pk(model, "taxauthority"));
	}

	@Test
	public void accountOrgDimensionAndTaxOfficeFollowTheTaxOrgOfTheAssetsAccountingOrg() {
		// Relation 990 makes tax org 200 the default for accounting org 600, so both forms get org
		// 200, keep accounting org 600 and take org 200's tax authority 72.
		Store.seed("{\"tctb_orgtakerelation\": [{\"id\": 990, \"accountorg\": 600, \"taxorg\": 200, \"isdefault\": true}]}");
		IDataModel model = Host.open("tdm_car_tax_fund_info", null, fromAssets("600"), false).getModel();
		assertEquals(200L, Seed.pk(model, "org"));
		assertEquals(600L, Seed.pk(model, "accountorg"));
		assertEquals(72L, Seed.pk(model, "taxauthority"));
		model = Host.open("tdm_ship_tax_fund_info", null, fromAssets("600")).getModel();
		assertEquals(200L, Seed.pk(model, "orgfield"));
		assertEquals(600L, Seed.pk(model, "accountorg"));
		assertEquals(72L, Seed.pk(model, "taxauthority"));
		Host.login(1L, 200L);
		// Under login 200, accounting org 300 still leads to tax org 100, so accountorg stays
		// empty and authority 71 follows.
		model = Host.open("tdm_ship_tax_fund_info", null, fromAssets("300")).getModel();
		assertEquals(100L, Seed.pk(model, "orgfield"));
		assertEquals(0L, Seed.pk(model, "accountorg"));
		assertEquals(71L, Seed.pk(model, "taxauthority"));
		// A derived tax org with no tax main record has no tax authority.
		Store.seed("{\"tctb_orgtakerelation\": [{\"id\": 991, \"accountorg\": 400, \"taxorg\": 500, \"isdefault\": true}]}");
		model = Host.open("tdm_car_tax_fund_info", null, fromAssets("400"), false).getModel();
		assertEquals(500L, Seed.pk(model, "org"));
		assertEquals(0L, Seed.pk(model, "taxauthority"));
	}

	@Test
	public void shipSelectorNeedsTheAccountingOrgAndImportFillsTheTaxAuthority() {
		Host.login(1L, 200L);
		FormView view = Host.open("tdm_ship_tax_fund_info", null, new HashMap<>());
		// With no accounting org set the selector returns nothing and logs an error; once org 300
		// is set it offers asset 94 first.
		assertEquals(0, view.f7("assetdatas", -1).size());
		assertTrue(Host.log().contains("error: 请先填写核算组织。"));
		view.getModel().setValue("accountorg", 300L);
		assertEquals(94L, view.f7("assetdatas", -1).get(0).getLong("id"));
		// Row S-1 names authority TO-A and is stored with 72; row S-2 names only org C001 and ends
		// with no authority, read as 0.
		Imports.run("tdm_ship_tax_fund_info", JSON.parseArray("[{\"number\":\"S-1\",\"orgfield\":{\"number\":\"B001\"},"
				+ "\"taxauthority\":{\"number\":\"TO-A\"}},{\"number\":\"S-2\",\"orgfield\":{\"number\":\"C001\"}}]"), new HashMap<>());
		assertEquals(72L, Store.find("tdm_ship_tax_fund_info", null).get(0).getLong("taxauthority"));
		assertEquals(0L, Store.find("tdm_ship_tax_fund_info", null).get(1).getLong("taxauthority"));
	}
}
