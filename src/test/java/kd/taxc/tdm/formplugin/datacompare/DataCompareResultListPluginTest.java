/*
 * Checks the data compare result list opened for the balance compare form: its one visible column,
 * which defaults to scheme 1; the bill number link, which opens the report with the result id; and
 * the log view, which accepts only one selected row.
 */
package kd.taxc.tdm.formplugin.datacompare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class DataCompareResultListPluginTest {
	@Test
	public void schemeFilterReportLinkAndSingleRowLog() {
		Seed.example("data-i15.json");
		Host.login(1L, 100L);
		ListView list = Host.list("tdm_dc_result", Collections.singletonMap("formid", "tdm_dc_balance"));
		// The status and creator columns are hidden; the scheme column defaults to the form's scheme.
		assertEquals(1, list.getColumns().size());
		assertEquals("1", list.getColumns().get(0).getDefaultValue());
		list.hyperLinkClick("billno", 3501L);
		assertEquals("tdm_dc_balance_report", Host.current().getEntityId());
		assertEquals(Long.valueOf(3501L), Host.current().getFormShowParameter().getCustomParam("resultid"));
		Host.current().close();
		// With two rows selected the log view gives a tip; one row opens the log form with that
		// result's id.
		list.select(Arrays.asList(3501L, 3502L));
		list.operate("viewlog");
		assertTrue(Host.log().contains("tip: 不支持批量查看日志，请选择一条数据。"));
		list.select(Collections.singletonList(3502L));
		list.operate("viewlog");
		assertEquals("tdm_dc_result_logform", Host.current().getEntityId());
		assertEquals(Long.valueOf(3502L), Host.current().getFormShowParameter().getCustomParam("resultid"));
	}
}
