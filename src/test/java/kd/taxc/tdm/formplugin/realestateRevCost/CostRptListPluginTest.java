/*
 * Drives the tdm_costrpt list as different users and orgs over the data-i9 seed. It checks the
 * default value of the first column, the add-new permission path, the refresh after the report
 * page closes, and how an edit lock on record 52 affects opening that record from the project-name
 * link.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import kd.bos.form.operate.MutexHelper;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class CostRptListPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i9.json");
	}

	/**
	 * Each call logs in again and opens a fresh list, so the view reflects that user and org.
	 */
	private static ListView list(long userId, long orgId) {
		Host.login(userId, orgId);
		return Host.list("tdm_costrpt", new HashMap<>());
	}

	@Test
	public void defaultOrgAddPermissionAndLockedReports() {
		ListView list = list(4L, 300L);
		// User 4 gets 100 as the default at org 300, and 200 at org 200.
		assertEquals("100", list.getColumns().get(0).getDefaultValue());
		assertEquals("200", list(4L, 200L).getColumns().get(0).getDefaultValue());
		// User 4 has no add permission, so the click logs the error and the list stays the current
		// view.
		list.click("addnew");
		assertTrue(Host.log().contains("error: 无“成本报表”的“新增”权限，请联系管理员。"));
		assertEquals("tdm_costrpt", Host.current().getEntityId());
		// User 1 can add, so the report page opens; closing it refreshes the list, which is the
		// last log line.
		list(1L, 100L).click("addnew");
		assertEquals("tdm_costreport_page", Host.current().getEntityId());
		Host.current().close();
		assertEquals("operation: refresh ok", Host.log().get(Host.log().size() - 1));
		// The user's own lock does not keep the page closed; another user's does.
		MutexHelper.require("tdm_costrpt", 52L, "modify", false, new StringBuilder());
		((ListView) Host.current()).hyperLinkClick("taxproject_name", 52L);
		// User 1 holds the lock itself, so the link opens the record and passes id 52 as a custom
		// parameter.
		assertEquals(52L, (long) (Long) Host.current().getFormShowParameter().getCustomParam("id"));
		// User 4 meets the lock held by user 1, gets the tip and stays on the list.
		list = list(4L, 100L);
		list.hyperLinkClick("taxproject_name", 52L);
		assertTrue(Host.log().contains("tip: Admin正在编辑该记录，请稍后再试或联系管理员。"));
		assertEquals("tdm_costrpt", Host.current().getEntityId());
		assertTrue(Host.log().contains("columns: tdm_costrpt [createorg, taxproject_name, period]"));
	}
}
