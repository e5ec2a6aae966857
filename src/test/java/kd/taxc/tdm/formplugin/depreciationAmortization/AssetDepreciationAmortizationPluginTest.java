/*
 * Runs the tax-source operations of the asset data list (createsource, appointsource, viewsource
 * and canclesource), each after selecting rows through run. The tests check the forms and lists
 * the operations open, the filter a source list gets, the stored sourcestatus and sourcetype, and
 * the log line for each refused selection. RefusingCancel is attached to the cancel operation's
 * metadata in one test, to show that a server side which refuses every asset leaves the mark in
 * place.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class AssetDepreciationAmortizationPluginTest {
	/**
	 * A fresh tdm_asset_data list opened in setUp; run selects rows on it and then operates.
	 */
	private ListView list;

	@Before
	public void setUp() {
		Seed.example("data-i11.json");
		Host.login(1100L, 1101L);
		list = Host.list("tdm_asset_data", new HashMap<>());
	}

	/**
	 * The selection is made before operate because the operation acts on the current selection;
	 * one call may pass one pk or several.
	 */
	private void run(String op, Object... pks) {
		list.select(Arrays.asList(pks));
		list.operate(op);
	}

	@Test
	public void createAppointViewAndCancelTaxSourceMarks() {
		run("createsource", 1183L, 1184L);
		// The params come in a hash map: each is looked for on its own.
		String opened = Host.log().stream().filter(l -> l.startsWith("form: tdm_fcs_basic_info ADDNEW params {")).findFirst().get();
		for (String param : Arrays.asList("assetids=[1183, 1184]", "assetnumbers=[A003, A004]", "assetnames=[Office building, Workshop]",
				"accountorg=1101", "source=assetdata")) {
			assertTrue(param, opened.contains(param));
		}
		// Ships of the asset's org (1104) or of the tax org it entrusts (1102); S-003 of another org is not listed.
		run("appointsource", 1233L);
		// Host.current() is the form the last operation opened, here the list of sources offered
		// for asset 1233.
		assertEquals("[1251, 1252]", ((ListView) Host.current()).rows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()).toString());
		run("appointsource", 1231L);
		ListView sources = (ListView) Host.current();
		// Sources of the selected org, or of the tax orgs it entrusts.
		assertEquals("accountorg in [1101] or (org in [1102])",
				((ListShowParameter) sources.getFormShowParameter()).getListFilterParameter().getFilter().toString());
		// Picking source 1242 and closing the list links the asset: the second fund-info row then
		// lists asset 1231, and the asset's sourcestatus becomes "1".
		sources.select(Arrays.asList(1242L));
		sources.close();
		assertEquals("[1231]", Store.rows("tdm_car_tax_fund_info").get(1).get("assetdatas").toString());
		assertEquals("1", Store.load("tdm_asset_data", 1231L).getString("sourcestatus"));
		// The car source bill is licensed: viewing it stops at the licence check.
		run("viewsource", 1231L);
		assertTrue(Host.log().get(Host.log().size() - 1).startsWith("open cancelled: tdm_car_tax_fund_info"));
		// The cancel is refused for an asset whose source is already generated; asset 1185 has
		// none generated, so its sourcetype is cleared to the empty string.
		run("canclesource", 1231L);
		assertTrue(Host.log().contains("tip: 操作失败。所选的资产“税源状态”为已生成。"));
		run("canclesource", 1185L);
		assertEquals("", Store.load("tdm_asset_data", 1185L).getString("sourcetype"));
	}

	/** The server side of cancel-source refusing every asset. */
	public static class RefusingCancel extends AbstractOperationServicePlugIn {
		/**
		 * Adds one validator that puts an error on each data entity, so any selection fails
		 * validation.
		 */
		@Override
		public void onAddValidators(AddValidatorsEventArgs e) {
			e.addValidator(new AbstractValidator() {
				@Override
				public void validate() {
					for (ExtendedDataEntity data : getDataEntities()) {
						addErrorMessage(data, "refused");
					}
				}
			});
		}
	}

	@Test
	public void failedCancelKeepsTheTaxSourceMark() {
		// The metadata JSON held by Meta is edited in place, so the plugin entry has to be removed
		// again or later operations would keep the refusing plugin; the finally block removes it
		// even if run throws.
		JSONObject cancel = Meta.get("tdm_asset_data").json.getJSONObject("operations").getJSONObject("canclesource");
		cancel.put("plugins", new JSONArray(Collections.singletonList(RefusingCancel.class.getName())));
		try {
			run("canclesource", 1185L);
		} finally {
			cancel.remove("plugins");
		}
		// Both fields keep their seeded values, and the success tip is not logged.
		assertEquals("tdssource", Store.load("tdm_asset_data", 1185L).getString("sourcetype"));
		assertEquals("0", Store.load("tdm_asset_data", 1185L).getString("sourcestatus"));
		assertFalse(Host.log().contains("success: 操作成功。已取消税源标识。"));
	}

	@Test
	public void createAndAppointRefuseUnfitSelections() {
		// Each of the eight runs below is refused with its own message; the messages are checked
		// as a set, not in order.
		run("createsource", 1183L, 1188L);
		run("createsource", 1183L, 1189L);
		run("appointsource", 1183L, 1185L);
		run("createsource", 1186L);
		run("appointsource", 1187L);
		run("viewsource", 1183L, 1186L);
		run("viewsource", 1185L);
		run("canclesource", 1189L);
		assertTrue(Host.log().containsAll(Arrays.asList(
				"error: 创建失败。所选的资产“核算组织”应全部相同。",
				"error: 创建失败。所选的资产“税源标识”应全部不为空。",
				"error: 指定失败。所选的资产“税源标识”应为同一种税源。",
				"error: 创建失败。所选的资产“税源状态”应为“未生成”。",
				"error: 指定失败。所选的资产“使用状态”应为“可用”。",
				"tip: 请选择一条数据。",
				"tip: 请选择“税源状态”为“已生成”的数据。",
				"tip: 操作失败。所选的资产“税源标识”为空。")));
		// Exactly eight lines end in " cancelled", one for each refused run.
		assertEquals(8, Host.log().stream().filter(l -> l.endsWith(" cancelled")).count());
	}
}
