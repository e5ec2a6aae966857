/*
 * Checks the pollution base-data list. The first filter column defaults to the logged-in org. Two
 * combo filters list their captions in a fixed order. The formatted water-kind column shows a dash
 * for a row with no kind. The captions helper finds a column by field name and reads each combo
 * item's locale caption.
 */
package kd.taxc.tdm.formplugin.pollution;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class PollutionBaseDataBillListPluginTest {
	private static List<String> captions(ListView list, String field) {
		// findFirst().get() throws when no column has that field name, which fails the test.
		FilterColumn column = list.getColumns().stream().filter(c -> c.getFieldName().equals(field)).findFirst().get();
		return ((CommonFilterColumn) column).getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList());
	}

	@Test
	public void defaultOrgComboItemsInOrderAndDashForNoWaterKind() {
		Seed.example("data-i10.json");
		Host.login(1L, 100L);
		ListView list = Host.list("tcret_pollution_basedata", new HashMap<>());
		// The default is the org id as a string, and it follows the login: 100 here and 200 after
		// user 2 logs in.
		assertEquals("100", list.getColumns().get(0).getDefaultValue());
		assertEquals("[水污染物, 大气污染物, 噪声, 固体废物]", captions(list, "wrwlb.number").toString());
		assertEquals("[自动监测, 监测机构监测, 产排污系数, 抽样测算, 物料衡算, 不适用]", captions(list, "wrwpfljsff.number").toString());
		assertEquals("第二类水污染物", list.format(list.rows().get(2)).get("swrwzl.projectname"));
		// Row 4 has no water pollutant kind, so format returns a dash.
		assertEquals("-", list.format(list.rows().get(4)).get("swrwzl.projectname"));
		Host.login(2L, 200L);
		assertEquals("200", Host.list("tcret_pollution_basedata", new HashMap<>()).getColumns().get(0).getDefaultValue());
	}
}
