/*
 * Checks how the employee count bill and list pick and guard the tax org for several logged-in
 * users on the default seed. A new bill takes the org passed by the list; failing that, the login
 * org; failing that, the first org the user may view; otherwise none. The org selector and the
 * list's default filter offer permitted orgs only. A bill opened in view status disables save for
 * a user without edit permission.
 */
package kd.taxc.tdm.formplugin.employeeCount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class EmployeeCountPluginTest {
	@Before
	public void setUp() {
		Seed.load();
	}

	/**
	 * Returns the id of the bill's org, or 0 when the field is empty, so a test can assert that no
	 * org was set.
	 */
	private static long org(FormView view) {
		DynamicObject org = (DynamicObject) view.getModel().getValue("org");
		return org == null ? 0L : org.getLong("id");
	}

	@Test
	public void newBillTakesListOrgThenLoginOrgThenFirstPermitted() {
		Host.login(1L, 300L);
		FormView view = Host.open("tdm_employee_count", null, Collections.singletonMap("org", "200"));
		assertEquals(200L, org(view));
		// Defaulting the org does not mark the bill as changed.
		assertFalse(view.getModel().getDataChanged());
		// 300 is no tax org: the login org 100 is taken.
		Host.login(1L, 100L);
		assertEquals(100L, org(Host.open("tdm_employee_count", null, Collections.singletonMap("org", "300"))));
		// The clerk may not view the login org 100: the first permitted org is taken.
		Host.login(2L, 100L);
		assertEquals(200L, org(Host.open("tdm_employee_count", null, new HashMap<>())));
		// User 3 has no permitted org, so the bill opens with none.
		Host.login(3L, 100L);
		assertEquals(0L, org(Host.open("tdm_employee_count", null, new HashMap<>())));
	}

	@Test
	public void viewStatusDisablesSaveWithoutEditPermission() {
		Map<String, Object> view = Collections.singletonMap("status", "view");
		Host.login(1L, 100L);
		Host.open("tdm_employee_count", 5001L, view);
		// User 1 may edit, so no line disabling save was logged.
		assertFalse(Host.log().contains("enable: tdm_employee_count [save] false"));
		Host.login(2L, 200L);
		Host.open("tdm_employee_count", 5001L, view);
		assertTrue(Host.log().contains("enable: tdm_employee_count [save] false"));
	}

	@Test
	public void orgSelectorOffersOnlyPermittedOrgs() {
		Host.login(2L, 200L);
		FormView view = Host.open("tdm_employee_count", null, new HashMap<>());
		// The selector is opened twice; it offers exactly one org, and that org is 200.
		assertEquals(1, view.f7("org", -1).size());
		assertEquals(200L, view.f7("org", -1).get(0).getLong("id"));
	}

	@Test
	public void listDefaultsFilterAndPassesItToNewBill() {
		Host.login(2L, 100L);
		ListView list = Host.list("tdm_employee_count", new HashMap<>());
		// The first list column's default value is the org id as a string, here "200" for user 2.
		assertEquals("200", list.getColumns().get(0).getDefaultValue());
		list.operate("new");
		FormView bill = Host.current();
		// The new operation hands the filter's org to the bill as the custom parameter org.
		assertEquals("200", bill.getFormShowParameter().getCustomParam("org"));
		assertEquals(200L, org(bill));
	}

	@Test
	public void listWithoutPermittedOrgKeepsItsDefault() {
		Host.login(3L, 100L);
		// With no permitted org, the filter column keeps a null default.
		assertNull(Host.list("tdm_employee_count", new HashMap<>()).getColumns().get(0).getDefaultValue());
	}
}
