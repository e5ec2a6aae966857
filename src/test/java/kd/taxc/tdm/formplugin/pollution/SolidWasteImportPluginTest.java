/*
 * Imports solid waste rows from example files. Checks each failing row's message, the one good row
 * saved and its filled fields. Also checks that a bad fill file fails two rows and leaves the
 * store unchanged. The second test calls one plugin instance twice to show that a later batch
 * saves only its own rows.
 */
package kd.taxc.tdm.formplugin.pollution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class SolidWasteImportPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i10.json");
		Host.login(1L, 100L);
	}

	/** The rows of the example files examples/d10-solidwaste-rows.json and d9-solidwaste-fill-bad.json. */
	private static ImportLogger run(String file) {
		return Imports.run("tdm_solid_waste_info", Seed.rows(file), new HashMap<>());
	}

	@Test
	public void eachCheckFailsItsRowAndTheGoodRowIsSavedOnce() {
		ImportLogger logger = run("d10-solidwaste-rows.json");
		// Eleven distinct rows fail, and the store grows to 3 with the good row at index 2.
		assertEquals(11, new HashSet<>(logger.getFailed()).size());
		List<Map<String, Object>> rows = Store.rows("tdm_solid_waste_info");
		assertEquals(3, rows.size());
		assertEquals(400L, rows.get(2).get("org"));
		assertEquals("煤矸石", rows.get(2).get("wrwname"));
		assertEquals(30001L, rows.get(2).get("taxauthority"));
		// Expected text i belongs to logger row i + 2.
		String[] expected = {"模板数据重复", "A001组织未激活税务云许可", "税务组织未审核或不可用，无法引入数据：编码B001", "当前污染物名称不适用本模板",
				"所属税期必须为月初1号", "引入数据的组织属期已存在暂存数据", "2026-01已存在当前税源数据", "固体废物不适用该减免性质代码",
				"征收子目编码与【排污口基础信息】中征收子目不一致", "有效期不匹配", "当前排污口数据不存在"};
		for (int i = 0; i < expected.length; i++) {
			// Each row's messages are joined with no separator and matched as a substring, and the
			// expected text doubles as the failure message.
			assertTrue(expected[i], String.join("", logger.getMessages().get(i + 2)).contains(expected[i]));
		}
		// Quantities the outlet fill finds wrong cancel the whole import.
		assertEquals(2, new HashSet<>(run("d9-solidwaste-fill-bad.json").getFailed()).size());
		// The store still has 3 rows after the bad fill file.
		assertEquals(3, Store.rows("tdm_solid_waste_info").size());
	}

	@Test
	public void aLaterBatchOnTheSamePluginSavesOnlyItsOwnRows() {
		JSONArray rows = Seed.rows("d10-solidwaste-rows.json");
		// An import of the entity whose rows reach one plugin in two batches: the good row, then
		// the row of an unknown outlet.
		Imports.run("tdm_solid_waste_info", new JSONArray(), new HashMap<>());
		// One plugin instance takes both batches.
		SolidWasteImportPlugin plugin = new SolidWasteImportPlugin();
		ImportLogger logger = new ImportLogger();
		// File row 0 goes in as row 1, and the good row saves, making 3.
		plugin.importRows(Collections.singletonList(new ImportBillData(1, rows.getJSONObject(0))), logger, new HashMap<>());
		assertEquals(3, Store.rows("tdm_solid_waste_info").size());
		// File row 11 goes in as row 12.
		plugin.importRows(Collections.singletonList(new ImportBillData(12, rows.getJSONObject(11))), logger, new HashMap<>());
		// Only row 12 fails, and the good row from the earlier batch is not written a second time.
		assertEquals(Collections.singletonList(12), logger.getFailed());
		assertEquals(3, Store.rows("tdm_solid_waste_info").size());
	}
}
