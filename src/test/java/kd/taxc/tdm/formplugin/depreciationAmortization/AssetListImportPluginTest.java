/*
 * Imports two asset rows into tdm_asset_data under different import types and key-field settings.
 * It tells how many rows were stored by counting the stored assets whose code starts with B. It
 * checks the per-row failure messages, the sourcestatus given to a row that has a source type, and
 * that an override import with matching keys updates the stored row instead of adding one.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class AssetListImportPluginTest {
	/**
	 * Two rows with the same org number; B002 has a sourcetype and B001 has none, which decides
	 * each row's sourcestatus after import.
	 */
	private static final String ROWS = "[{\"taxorg\": {\"number\": \"E-ACC\"}, \"assetcode\": \"B001\", \"assetname\": \"Forklift\", \"enable\": \"1\"},"
			+ "{\"taxorg\": {\"number\": \"E-ACC\"}, \"assetcode\": \"B002\", \"assetname\": \"Car\", \"enable\": \"1\", \"sourcetype\": \"carsource\"}]";

	@Before
	public void setUp() {
		Seed.example("data-i11.json");
		Host.login(1100L, 1101L);
	}

	/**
	 * Runs the import with the given importtype and a comma-separated KeyFields list, then returns
	 * the count of stored assets coded B-something, including any stored by earlier calls.
	 */
	private static int imported(String rows, String importtype, String keyFields) {
		Map<String, Object> option = new HashMap<>();
		option.put("importtype", importtype);
		option.put("KeyFields", keyFields);
		Imports.run("tdm_asset_data", JSON.parseArray(rows), option);
		return Store.find("tdm_asset_data", new QFilter[]{new QFilter("assetcode", "like", "B%")}).size();
	}

	@Test
	public void updateModesNeedBothKeysAndEveryRowItsCodes() {
		// An override with only assetcode as key fails the rows, so nothing is stored and the
		// count stays 0.
		assertEquals(0, imported(ROWS, "override", "assetcode"));
		assertTrue(Host.log().contains("import: row 2 failed: “更新已有数据”、“更新已有数据并添加新数据”时，“数据替换规则”的唯一值下拉选项中“核算组织”、“资产编码”为必选项。"));
		// With taxorg removed from the B002 row, that row is refused for the missing org code, and
		// the count stays 0.
		assertEquals(0, imported(ROWS.replace("\"taxorg\": {\"number\": \"E-ACC\"}, \"assetcode\": \"B002\"", "\"assetcode\": \"B002\""), "new", ""));
		assertTrue(Host.log().contains("import: row 1 failed: 请填写“组织编码”。"));
		// With both keys set, overridenew stores both rows: B002, which has a source type, gets
		// sourcestatus "0", and B001 gets an empty one.
		assertEquals(2, imported(ROWS, "overridenew", "taxorg,assetcode"));
		assertEquals("0", Store.find("tdm_asset_data", new QFilter[]{new QFilter("assetcode", "=", "B002")}).get(0).getString("sourcestatus"));
		assertEquals("", Store.find("tdm_asset_data", new QFilter[]{new QFilter("assetcode", "=", "B001")}).get(0).getString("sourcestatus"));
		// A row matching a stored record on the key fields updates it.
		assertEquals(2, imported(ROWS.replace("Forklift", "Crane"), "override", "taxorg,assetcode"));
		assertEquals("Crane", Store.find("tdm_asset_data", new QFilter[]{new QFilter("assetcode", "=", "B001")}).get(0).getString("assetname"));
	}
}
