/*
 * Runs the air and water import over example row files and checks the per-row failures and what
 * reaches the store. Each rule's message lands on its own logger row, and a row that duplicates a
 * stored period passes only with the override import type. A second test checks that a bad fill
 * file fails two rows. It also checks that outlet base data fills the org, water pollutant kind,
 * tax authority and standard on a saved row.
 */
package kd.taxc.tdm.formplugin.pollution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class NewAirWaterPollutionImportPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i10.json");
		Host.login(1L, 100L);
	}

	/** The rows of the example files: examples/d5-airwater-rows.json, d3-airwater-fill-*.json. */
	private static ImportLogger run(String file, Map<String, Object> option) {
		return Imports.run("tdm_pollution_air_water", Seed.rows(file), option);
	}

	private static String messages(ImportLogger logger, int row) {
		// The row's messages are joined with spaces, so a row that breaks two rules shows both
		// texts in logger order.
		return String.join(" ", logger.getMessages().get(row));
	}

	@Test
	public void eachRuleFailsItsRowAndDuplicatesPassOnlyAsOverride() {
		ImportLogger logger = run("d5-airwater-rows.json", new HashMap<>());
		// The set counts each failed row once. Thirteen rows fail, and the store ends with 3 rows.
		assertEquals(13, new HashSet<>(logger.getFailed()).size());
		assertEquals(3, Store.rows("tdm_pollution_air_water").size());
		assertEquals("请填写适用模板", messages(logger, 2));
		assertEquals("税务组织不存在", messages(logger, 3));
		// The unaudited tax-org message comes from a separate file, where it is on row 1.
		assertEquals("税务组织未审核或不可用，无法引入数据：编码B001。", messages(run("d5-airwater-unaudited-rows.json", new HashMap<>()), 1));
		assertEquals("污染物名称不存在", messages(logger, 4));
		assertTrue(messages(logger, 5).startsWith("当前排污口数据不存在"));
		assertEquals("请填写废气（废水）排放量。 请填写检测报告", messages(logger, 6));
		assertTrue(messages(logger, 7).contains("水污染物种类必须录入301或302") && messages(logger, 7).contains("当前污染物名称不适用本模板"));
		assertTrue(messages(logger, 8).contains("不是监测计算法"));
		assertTrue(messages(logger, 9).contains("数据状态不可用"));
		assertTrue(messages(logger, 10).contains("有效期不匹配"));
		// The monthly average 60 is over the outlet's standard 50.
		assertTrue(messages(logger, 11).contains("不满足减免税政策条件"));
		assertTrue(messages(logger, 12).contains("减免性质代码=99999999"));
		assertEquals("引入数据的组织属期已存在暂存数据。", messages(logger, 13));
		assertEquals("2026-01已存在当前税源数据，请勿重复引入。", messages(logger, 14));
		// A second run of the same file with importtype override lets the duplicate row 14 pass,
		// leaving 13 - 1 = 12 failures.
		Set<Integer> failed = new HashSet<>(run("d5-airwater-rows.json", Collections.singletonMap("importtype", "override")).getFailed());
		assertEquals(12, failed.size());
		assertTrue(!failed.contains(14));
	}

	@Test
	public void outletBaseDataFillsRowsAndAnUnknownPollutantCancelsTheImport() {
		// The bad fill file fails 2 rows, and the store holds 2 rows after it.
		assertEquals(2, new HashSet<>(run("d3-airwater-fill-bad.json", new HashMap<>()).getFailed()).size());
		assertEquals(2, Store.rows("tdm_pollution_air_water").size());
		// The good fill file fails no row.
		assertTrue(run("d3-airwater-fill-rows.json", new HashMap<>()).getFailed().isEmpty());
		// Index 3 is a row saved by the good fill file, and its org, swrzl, tax authority and
		// standard value of 60 are checked here.
		Map<String, Object> water = Store.rows("tdm_pollution_air_water").get(3);
		assertEquals(100L, water.get("org"));
		assertEquals(1215009637242625026L, water.get("swrzl"));
		assertEquals(30001L, water.get("taxauthority"));
		assertEquals("60", water.get("bzndz").toString());
	}
}
