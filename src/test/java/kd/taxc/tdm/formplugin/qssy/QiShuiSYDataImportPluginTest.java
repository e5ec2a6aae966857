/*
 * Imports two tax source rows and shows that the row checks run before the licence refusal. Then
 * checks that the list filters by the declaration period passed as params.
 */
package kd.taxc.tdm.formplugin.qssy;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class QiShuiSYDataImportPluginTest {
	@Test
	public void rowsAreCheckedThenRefusedByLicence() {
		Seed.example("data-i14.json");
		Host.login(1L, 100L);
		String rows = "[{\"org\":{\"number\":\"A001\"},\"synumber\":{\"number\":\"FC-001\"},\"qszydxyj\":\"tdm_fcs_basic_info\",\"qszydxej\":\"clf\",\"qszydxsj\":\"zf\",\"qszyfs\":\"fwmm\"},"
				+ "{\"org\":{\"number\":\"A001\"},\"synumber\":{\"number\":\"TD-404\"},\"qszydxyj\":\"tdm_tds_basic_info\",\"qszydxej\":\"clf\",\"qszydxsj\":\"wu\",\"qszyfs\":\"tdzu\"}]";
		ImportLogger logger = Imports.run("tdm_qs_taxsource_info", JSON.parseArray(rows), new HashMap<>());
		// The licence message is the last message on each row.
		String licence = "The tax cloud licence of app tcret is not active for org 100.";
		// Row 1 passes every check, so the licence refusal is its only message.
		assertEquals(Collections.singletonList(licence), logger.getMessages().get(1));
		// Row 2 first gets the unknown land number, then the level mismatch, then the licence
		// refusal.
		assertEquals(Arrays.asList("“税源编号”下“土地编号=TD-404”引入不成功。可能的原因是：1、土地编号不正确；2、不符合基础资料字段查询条件。",
				"clf：权属转移对象（二级）与权属转移对象（一级）不匹配，请修改。", licence), logger.getMessages().get(2));
	}

	@Test
	public void listShowsTheDeclarationPeriod() {
		Seed.example("data-i14.json");
		Map<String, Object> period = new HashMap<>();
		period.put("skssqq", "2026-01-01");
		period.put("skssqz", "2026-03-31");
		// With the January-to-March range one row shows, and with no params both rows show.
		assertEquals(1, Host.list("tdm_qs_taxsource_info", period).rows().size());
		assertEquals(2, Host.list("tdm_qs_taxsource_info", new HashMap<>()).rows().size());
	}
}
