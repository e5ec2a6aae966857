/*
 * Drives the dialog that adds a finance report, opened from the finance report list on the
 * data-i12.json seed. It checks the required fields and the refusal of a report that already
 * exists for the same org, type, month and adjustment period. It checks the header stored for a
 * new report. It also checks that a notes-type report needs no template and gets an attachment
 * record.
 */
package kd.taxc.tdm.formplugin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class FinanceRptAddPluginTest {
	private FormView view;

	@Before
	public void setUp() {
		Seed.example("data-i12.json");
		Host.login(1201L, 1201L);
		// The dialog opens with the finance main list as its parent.
		view = Host.open("tdm_finance_add", null, new HashMap<>(), true, Host.list("tdm_finance_main", new HashMap<>()));
	}

	@Test
	public void checksDuplicateAndSave() {
		// The org defaults to the login org.
		assertEquals(1201L, Seed.pk(view.getModel(), "org"));
		view.click("btnok");
		assertTrue(Host.log().contains("tip: 请填写必填项。"));
		view.getModel().setValue("type", "lrb");
		view.getModel().setValue("period", Store.toDate("2026-01-20"));
		view.getModel().setValue("template", 1251L);
		view.click("btnok");
		assertTrue(Host.log().contains("error: “FIN01”、“ 财务公司A”、“2026年01月”已存在同一调整期的“利润表”。"));
		// An adjustment report of the same month is no duplicate.
		view.getModel().setValue("isadjust", true);
		view.getModel().setValue("adjperi", "1");
		view.click("btnok");
		String saved = Host.log().stream().filter(l -> l.startsWith("return: ")).findFirst().get();
		// The new id is read from the logged return line; loading by that id proves the main
		// record was stored.
		String id = saved.replaceAll(".*id=(\\d+).*", "$1");
		DynamicObject main = Store.load("tdm_finance_main", id);
		// A period set to 20 January stores the period end 31 January, the month's last day.
		assertEquals("2026-01-31", kd.taxc.tdm.common.util.DateUtils.format(main.getDate("skssqz"), "yyyy-MM-dd"));
		// A report added here is stored with datasource "sgxz".
		assertEquals("sgxz", main.getString("datasource"));
	}

	@Test
	public void templateRequiredExceptForNotes() {
		view.getModel().setValue("type", "zcfzb");
		view.getModel().setValue("period", Store.toDate("2026-03-01"));
		view.click("btnok");
		// A balance sheet without a template is refused.
		assertTrue(Host.log().contains("tip: 该报表类型下“模板”不能为空。"));
		view.getModel().setValue("type", "bbfz");
		view.click("btnok");
		// The notes type "bbfz" saves without a template and writes an attachment row whose sbbid
		// points at the new main record.
		Map<String, Object> attachment = Store.rows("tdm_finance_attachment").get(0);
		assertNotNull(Store.load("tdm_finance_main", attachment.get("sbbid")));
	}
}
