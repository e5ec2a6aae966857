/*
 * Tests the export declaration list's collection operations and the declaration download dialog.
 * configure seeds the electronic port app parameter and a declaration config of mode 3; before it
 * runs, collect only gives a tip and the download request reports it is not configured. last
 * returns the newest host log line, which each check compares after one action.
 */
package kd.taxc.tdm.formplugin.declaration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class ExportDeclarationPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i9.json");
		Host.login(1L, 100L);
	}

	/**
	 * Seeds two rows in one call: the dzkaconfig app parameter and a config row with mode 3.
	 */
	private static void configure() {
		Store.seed("{\"bos_app_param\": [{\"id\": 901, \"app\": \"tdm\", \"key\": \"dzkaconfig\", \"value\": \"cfg\"}],"
				+ " \"tsate_bgd_config\": [{\"id\": 902, \"mode\": \"3\"}]}");
	}

	private static String last() {
		List<String> log = Host.log();
		return log.get(log.size() - 1);
	}

	@Test
	public void listCollectsThroughThePortOrTheDownloadForms() {
		ListView list = Host.list("tdm_export_declaration", new HashMap<>());
		list.operate("collect");
		assertEquals("tip: 未配置南方电子口岸信息，暂不支持采集功能", last());
		list.operate("op_collectdata");
		assertEquals("tsate_export_form_cms", Host.current().getEntityId());
		// Without the config, op_collectdata opens the download form with the user's permitted
		// orgs 100, 200, 400, 500 and 600, and op_collectmonitor opens a form for task type
		// CKBGDXZ.
		assertEquals(Arrays.asList(100L, 200L, 400L, 500L, 600L), Host.current().getFormShowParameter().getCustomParam("hasPremOrgIds"));
		Host.current().close();
		list.operate("op_collectmonitor");
		assertEquals("CKBGDXZ", Host.current().getFormShowParameter().getCustomParam("tasktype.number"));
		Host.current().close();
		list.operate("calmylaj");
		assertEquals("operation: refresh ok", last());
		configure();
		list.operate("collect");
		assertEquals("tdm_dzka_window", Host.current().getEntityId());
		Host.current().close();
		// Mode 3: the collection dialog, on the permitted org of the list filter.
		list.setFilter("org.id", "200");
		list.operate("op_collectdata");
		FormView dialog = Host.current();
		assertEquals("tdm_export_form_cms", dialog.getEntityId());
		assertEquals(200L, Seed.pk(dialog.getModel(), "org"));
	}

	@Test
	public void collectionDialogChecksDatesAndTypeThenRequestsTheDownload() {
		FormView dialog = Host.open("tdm_export_form_cms", null, new HashMap<>());
		// The dialog defaults to the whole of last month, worked out from the current date, so
		// this check depends on the clock.
		Date lastMonth = DateUtils.addMonth(new Date(), -1);
		assertEquals(DateUtils.getFirstDateOfMonth(lastMonth), dialog.getModel().getValue("startdate"));
		assertEquals(DateUtils.getLastDateOfMonth(lastMonth), dialog.getModel().getValue("enddate"));
		dialog.getModel().setValue("datetype", "1");
		dialog.click("btnok");
		assertEquals("error: The customs declaration download is not configured.", last());
		configure();
		dialog.getModel().setValue("datetype", "");
		dialog.getModel().setValue("startdate", null);
		dialog.getModel().setValue("enddate", null);
		dialog.click("btnok");
		// Each error answers one bad mix: neither input, a number with a date type but no range,
		// then a range with no date type.
		assertEquals("error: 请输入“日期类型、日期范围”或者“出口报关单号”的其中一种。", last());
		dialog.getModel().setValue("exportdeclarationno", "5301");
		dialog.getModel().setValue("datetype", "1");
		dialog.click("btnok");
		assertEquals("error: “日期范围”和“日期类型”必须同时录入，请输入“日期范围”或者清空“日期类型”。", last());
		dialog.getModel().setValue("datetype", "");
		dialog.getModel().setValue("startdate", Store.toDate("2026-01-01"));
		dialog.getModel().setValue("enddate", Store.toDate("2026-02-02"));
		dialog.click("btnok");
		assertEquals("error: 请选择“日期类型”。", last());
		dialog.getModel().setValue("datetype", "1");
		dialog.click("btnok");
		// 2026-01-01 to 2026-02-02 spans 32 days and is refused; ending on 2026-02-01 makes 31
		// days, which passes.
		assertEquals("error: 日期范围需小于等于31天。", last());
		dialog.getModel().setValue("enddate", Store.toDate("2026-02-01"));
		dialog.click("btnok");
		assertTrue(last().startsWith("success: 报关单数据采集中"));
		// The request writes a declare record for login org 100 with an empty clearance flag.
		DynamicObject task = Store.find("tsate_declare_record", null).get(0);
		assertEquals(100L, task.getLong("org"));
		assertEquals("", task.getString("clearanceflag"));
	}
}
