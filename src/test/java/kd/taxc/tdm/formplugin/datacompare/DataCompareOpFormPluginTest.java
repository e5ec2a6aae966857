/*
 * Checks the data compare dialog opened over the balance compare form. It refuses without a scheme
 * or when the start period is after the end; otherwise each OK adds a running result record,
 * asking first when a running job of the same book type overlaps the range. dialog opens it as a
 * child of parent with the formid param and fills in the periods and book types; running counts
 * results whose status is running.
 */
package kd.taxc.tdm.formplugin.datacompare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class DataCompareOpFormPluginTest {
	private FormView parent;

	@Before
	public void setUp() {
		Seed.example("data-i15.json");
		Host.login(1L, 100L);
		parent = Host.open("tdm_dc_balance", null, new HashMap<>());
	}

	private FormView dialog(String start, String end, String bookTypes) {
		Map<String, Object> params = Collections.singletonMap("formid", "tdm_dc_balance");
		FormView view = Host.open("tdm_dc_op", null, params, true, parent);
		IDataModel model = view.getModel();
		model.setValue("startperiod", Store.toDate(start));
		model.setValue("endperiod", Store.toDate(end));
		// Book types are passed as one comma-wrapped string, such as ",3301,".
		model.setValue("booktype", bookTypes);
		return view;
	}

	private static int running() {
		return Store.find("tdm_dc_result", new QFilter("status", "=", "running").toArray()).size();
	}

	@Test
	public void refusesWithoutSchemeAndForReversedPeriods() {
		// Opened without the formid param, the scheme lookup fails.
		Host.open("tdm_dc_op", null, new HashMap<>(), true, parent).click("btnok");
		assertTrue(Host.log().contains("tip: 数据比对失败，数据比对方案获取失败。"));
		dialog("2026-03-01", "2026-01-01", ",3301,").click("btnok");
		assertTrue(Host.log().contains("tip: 会计期间起不能大于会计期间止。"));
		assertEquals(0, running());
	}

	@Test
	public void overlappingRunningRangeAsksFirst() {
		dialog("2026-01-01", "2026-02-01", ",3301,").click("btnok");
		assertEquals(1, running());
		assertTrue(Host.log().contains("return: tdm_dc_op 已生成数据比对任务，点击数据比对结果按钮查看任务状态。"));
		// Another book type is another range: no question.
		dialog("2026-02-01", "2026-03-01", ",3302,").click("btnok");
		assertEquals(2, running());
		// February to March for book 3301 overlaps the running January to February 3301 job, so a
		// confirm appears; no keeps the count at 2, and a second OK answered yes makes 3.
		dialog("2026-02-01", "2026-03-01", ",3301,").click("btnok");
		assertTrue(Host.log().get(Host.log().size() - 1).startsWith("confirm[docompare]"));
		Host.answer(false);
		assertEquals(2, running());
		Host.current().click("btnok");
		Host.answer(true);
		assertEquals(3, running());
		// No book type chosen: the range overlaps no running one, so the job goes at once.
		dialog("2026-02-01", "2026-03-01", "").click("btnok");
		assertEquals(4, running());
	}
}
