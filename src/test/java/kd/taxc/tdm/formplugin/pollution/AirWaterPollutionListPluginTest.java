/*
 * Tests the air and water pollution list and the staged-data lists. Batch-new is refused without
 * add permission. A list opened with an org and a month range shows only matching rows and passes
 * the org on to the batch form. Clicking a bill number locks that bill while its template form is
 * open. Deleting a staged row also deletes its staged data.
 */
package kd.taxc.tdm.formplugin.pollution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class AirWaterPollutionListPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i10.json");
	}

	/** The opened form and its params sorted by key: the plug-ins build them in hash maps. */
	private static String opened() {
		return Host.current().getEntityId() + " " + new TreeMap<>(Host.current().getFormShowParameter().getCustomParams());
	}

	@Test
	public void batchNewNeedsPermissionAndBillNumberOpensTemplateUnderLock() {
		// User 2 on org 200 has no add right, so batchnew only logs an error.
		Host.login(2L, 200L);
		Host.list("tdm_pollution_air_water", new HashMap<>()).click("batchnew");
		assertTrue(Host.log().contains("error: 无“大气和水污染采集”的“新增”权限，请联系管理员。"));
		Host.login(1L, 100L);
		// Opened with one org and a month range: another org's row and another month's row are left out.
		Seed.data("data-i10-list.json");
		HashMap<String, Object> params = new HashMap<>();
		params.put("orgid", 100L);
		params.put("skssqq", "2026-01-01");
		params.put("skssqz", "2026-01-31");
		ListView list = Host.list("tdm_pollution_air_water", params);
		// Two rows match, and the row with maindataid 2 is listed before the row with 0.
		assertEquals(2, list.rows().size());
		assertEquals(2, list.rows().get(0).get("maindataid"));
		assertEquals(0, list.rows().get(1).get("maindataid"));
		list.click("batchnew");
		// Batch-new passes the org and a status to the add form, not the month range.
		assertEquals("tcret_airwater_add {orgid=100, status=batchnew}", opened());
		Host.current().close();
		list.hyperLinkClick("billno", 80002L);
		// The opened bill's id is kept in the page cache under id_lock while its template form is
		// open.
		assertEquals("80002", list.getPageCache().get("id_lock"));
		assertTrue(Host.log().contains("form: tcret_two_cpwxsf_tc ADDNEW params {pkmainid=80002}"));
		Host.current().close();
		// Closing the template form logs the unlock of the same id.
		assertTrue(Host.log().contains("unlock: tdm_pollution_air_water 80002"));
	}

	@Test
	public void deletingStagedRowDeletesItsStagedData() {
		Host.login(1L, 100L);
		ListView list = Host.list("tdm_airwater_tp", new HashMap<>());
		list.hyperLinkClick("month", 81001L);
		// A staged row opens the add form in temporary-storage mode with its own month, org and
		// pkid.
		assertEquals("tcret_airwater_add {month=" + Store.toDate("2026-02-01") + ", orgid=100, pkid=81001, status=temporarystorage, type=1}", opened());
		Host.current().close();
		list.select(Collections.singletonList(81001L));
		list.click("deleterow");
		assertEquals(0, list.rows().size());
		// After the delete the list is empty and one tdm_pollute_airwater_tp row remains in the
		// store.
		assertEquals(1, Store.rows("tdm_pollute_airwater_tp").size());
		// The solid waste staged list is checked the same way, against its own staged entity.
		list = Host.list("tdm_solidwaste_tp", new HashMap<>());
		list.select(Collections.singletonList(91001L));
		list.click("deleterow");
		assertEquals(1, Store.rows("tdm_solidwaste_info_tp").size());
	}
}
