/*
 * Tests the person form under different logins. It covers the org default, values derived from the
 * card type and ID number, pairs of dates where a later date before an earlier one is cleared, the
 * sync dialog's return, and the list's org filter. Each test reseeds from the same example file,
 * and logging in again changes what the next opened form or list defaults to.
 */
package kd.taxc.tdm.formplugin.userbaseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.ConsoleHost;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class UserBasePluginTest {
	@Before
	public void setUp() {
		// Reseeded per test so persons saved or synced by one test do not appear in the next.
		Seed.example("data-i14.json");
	}

	@Test
	public void newPersonTakesDefaultsAndReadsTheIdNumber() {
		Host.login(2L, 300L);
		IDataModel model = Host.open("tdm_userbaseinfo", null, new HashMap<>()).getModel();
		// User 2 in org 300 gets org 200 as the default, while user 1 in org 300 gets 100, so the
		// default depends on the user as well as the login org.
		assertEquals(200L, Seed.pk(model, "org"));
		// Card type 1 sets the domestic country 9001 and "inner"; type 4 later switches to 9002
		// and "outer".
		model.setValue("cardtype", "1");
		assertEquals(9001L, Seed.pk(model, "country"));
		assertEquals("inner", model.getValue("innerouter"));
		model.setValue("cardno", "110105199003070034");
		assertTrue(Host.log().contains("field tip: cardno 证件号码校验位不正确，请检查。"));
		// From a valid 18-digit number the birthday is read from digits 7 to 14 and the sex from
		// the 17th digit, here 2 giving "0".
		model.setValue("cardno", "11010519491231002X");
		assertEquals("0", model.getValue("sex"));
		assertEquals(Store.toDate("1949-12-31"), model.getValue("birthday"));
		model.setValue("cardtype", "4");
		assertEquals(9002L, Seed.pk(model, "country"));
		assertEquals("outer", model.getValue("innerouter"));
		Host.login(1L, 300L);
		assertEquals(100L, Seed.pk(Host.open("tdm_userbaseinfo", null, new HashMap<>()).getModel(), "org"));
	}

	@Test
	public void sexOfFifteenDigitNumberIsItsLastDigit() throws Exception {
		Host.login(1L, 100L);
		IDataModel model = Host.open("tdm_userbaseinfo", null, new HashMap<>()).getModel();
		model.setValue("cardtype", "1");
		// For a 15-digit number the sex comes from the last digit, here 3 giving "1"; the task run
		// checks the stored SG-15 person gets the same.
		model.setValue("cardno", "110105491231003");
		assertEquals("1", model.getValue("sex"));
		ConsoleHost.run("task kd.taxc.tdm.formplugin.userbaseinfo.task.UserBaseTask");
		assertEquals("1", BusinessDataServiceHelper.loadSingle("tdm_userbaseinfo", "sex", new QFilter("number", "=", "SG-15").toArray()).getString("sex"));
	}

	@Test
	public void laterDateBeforeEarlierIsClearedAndOtherCardChecked() {
		Host.login(1L, 100L);
		FormView view = Host.open("tdm_userbaseinfo", null, new HashMap<>());
		IDataModel model = view.getModel();
		model.setValue("loseefficacydate", Store.toDate("2026-01-01"));
		// Entering an effective date after the existing expiry date clears the date just entered
		// and keeps the other one.
		model.setValue("takeeffectdate", Store.toDate("2026-05-01"));
		assertNull(model.getValue("takeeffectdate"));
		assertEquals(Store.toDate("2026-01-01"), model.getValue("loseefficacydate"));
		model.setValue("employdate", Store.toDate("2026-03-01"));
		// Equal employment and termination dates are allowed and kept.
		model.setValue("terminationdate", Store.toDate("2026-03-01"));
		assertEquals(Store.toDate("2026-03-01"), model.getValue("terminationdate"));
		model.setValue("othercardtype", "3");
		model.setValue("othercardno", "H12345678");
		// Changing the other-card type clears its number, and X1 raises no tip under type 5.
		model.setValue("othercardtype", "5");
		assertEquals("", model.getValue("othercardno"));
		model.setValue("othercardno", "X1");
		assertTrue(Host.log().stream().noneMatch(l -> l.startsWith("field tip: othercardno")));
		// The country selector narrows from 5 entries to 2 once the card type is 5.
		assertEquals(5, view.f7("country", -1).size());
		model.setValue("cardtype", "5");
		assertEquals(2, view.f7("country", -1).size());
	}

	@Test
	public void syncDialogReturnsOrgAndMonthOnlyWithBoth() {
		Host.login(1L, 100L);
		FormView view = Host.open("tdm_userbaseinfo_sync", null, Collections.singletonMap("orgid", "100"));
		view.getModel().setValue("updatedate", null);
		// Without an update date OK returns nothing; with one it returns both orgId and the date
		// and then closes the dialog.
		view.click("btnok");
		assertTrue(Host.log().stream().noneMatch(l -> l.startsWith("return:")));
		view.getModel().setValue("updatedate", Store.toDate("2026-01-01"));
		view.click("btnok");
		String returned = Host.log().stream().filter(l -> l.startsWith("return: tdm_userbaseinfo_sync {")).findFirst().get();
		assertTrue(returned.contains("updatedate=" + Store.toDate("2026-01-01")) && returned.contains("orgId=100"));
		assertTrue(Host.log().contains("closed: tdm_userbaseinfo_sync"));
	}

	@Test
	public void listDefaultsToTaxOrgOrFirstPermitted() {
		Host.login(1L, 100L);
		ListView list = Host.list("tdm_userbaseinfo", new HashMap<>());
		// The list filters to the login tax org when the user may use it, else to the user's first
		// permitted org, 200 for user 2 with one visible row.
		assertEquals(Collections.singletonList("100"), list.getControlFilters().getFilter("org.org.name"));
		Host.login(2L, 300L);
		list = Host.list("tdm_userbaseinfo", new HashMap<>());
		assertEquals(Collections.singletonList("200"), list.getControlFilters().getFilter("org.org.name"));
		assertEquals(1, list.rows().size());
		Host.login(1L, 300L);
		assertEquals(Collections.singletonList("100"), Host.list("tdm_userbaseinfo", new HashMap<>()).getControlFilters().getFilter("org.org.name"));
	}
}
