/*
 * Tests the solid waste list. Without permissions, the staged-list and batch-new buttons only log
 * errors. The staged list opens modally. A bill's form enables or disables its quantity and tax
 * fields. The attach button opens the attachment form with the bill id. A list opened with an org
 * and a month range shows only that period.
 */
package kd.taxc.tdm.formplugin.pollution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class SolidWasteBillListPluginTest {
	@Test
	public void permissionsStagedListBillByDeclarationStatusAndAttachments() {
		Seed.example("data-i10.json");
		Host.login(2L, 200L);
		ListView list = Host.list("tdm_solid_waste_info", new HashMap<>());
		// User 2 lacks both the edit and the add right, and each click logs its own error.
		list.click("edittemporary");
		list.click("batchnew");
		assertTrue(Host.log().contains("error: 无“固体废物信息采集表”的编辑权限。"));
		assertTrue(Host.log().contains("error: 无“固体废物信息采集表”的“新增”权限，请联系管理员。"));
		Host.login(1L, 100L);
		list = Host.list("tdm_solid_waste_info", new HashMap<>());
		assertEquals(1, list.rows().get(0).get("maindataid"));
		list.click("edittemporary");
		// The staged list opens modally with empty params.
		assertTrue(Host.log().contains("form: list tdm_solidwaste_tp Modal params {}"));
		Host.current().close();
		list.hyperLinkClick("billno", 90002L);
		String fields = "[ccqk, czqk, zhlyqk, bydtfwcsl, bygtfwccl, bygtfwczl, bygtfwzhlyl, taxdeduction, bqyjse]";
		// Bill 90002 opens with these quantity and tax fields disabled.
		assertTrue(Host.log().contains("enable: tdm_solid_waste_info " + fields + " false"));
		Host.current().close();
		list.hyperLinkClick("billno", 90001L);
		// Bill 90001 opens with the same fields enabled.
		assertTrue(Host.log().contains("enable: tdm_solid_waste_info " + fields + " true"));
		Host.current().close();
		list.select(Collections.singletonList(90001L));
		list.click("attach");
		assertEquals("tdm_airwater_attach", Host.current().getEntityId());
		// Sorting the params into a TreeMap makes their printed order stable.
		assertEquals("{pkid=90001, type=solidwaste}", new TreeMap<>(Host.current().getFormShowParameter().getCustomParams()).toString());
	}

	@Test
	public void openedWithOrgAndMonthRangeShowsThoseMonthsOnly() {
		Seed.example("data-i10.json");
		Host.login(1L, 100L);
		HashMap<String, Object> params = new HashMap<>();
		params.put("orgid", 100L);
		params.put("skssqq", "2026-01-01");
		params.put("skssqz", "2026-01-31");
		ListView list = Host.list("tdm_solid_waste_info", params);
		// Only GF-001 falls in January for org 100.
		assertEquals(1, list.rows().size());
		assertEquals("GF-001", list.rows().get(0).get("billno"));
		list.click("batchnew");
		// Batch-new passes the org and a status but not the month range.
		assertTrue(Host.log().contains("form: tcret_solid_waste_add ADDNEW params {orgid=100, status=batchnew}"));
	}
}
