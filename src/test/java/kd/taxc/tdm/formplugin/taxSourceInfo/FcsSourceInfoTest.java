/*
 * Exercises the house tax source bill tdm_fcs_basic_info from the data-i6 seed, as user 1 at org
 * 6001. It covers form defaults and derived values, the asset selector, the land-value
 * calculation, save and enable with their validators, batch saves through Operations, import, and
 * the list operations. Where the plain open is cancelled, bills are opened through bill. Each
 * confirm is answered through Host.answer after the action that asks it. Results are read from the
 * view model, stored rows, operation results and the host log.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.ListView;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class FcsSourceInfoTest {
	private static final String FCS = "tdm_fcs_basic_info";

	@Before
	public void setUp() {
		Seed.example("data-i6.json");
		Host.login(1L, 6001L);
	}

	/** A new house bill, behind the licence check. */
	private static FormView bill(Object pk) {
		return Host.open(FCS, pk, new HashMap<>(), false);
	}

	/**
	 * Formats a date value as yyyy-MM-dd, so date fields compare as text.
	 */
	private static String date(Object value) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(value);
	}

	/**
	 * Runs save through the view and returns its result, so its messages can be checked.
	 */
	private static OperationResult save(FormView view) {
		return view.invokeOperation("save");
	}

	@Test
	public void billFillsTaxOfficePayLimitAndAssetValues() {
		Host.open(FCS, null, new HashMap<>());
		assertTrue(Host.log().get(Host.log().size() - 1).startsWith("open cancelled: tdm_fcs_basic_info"));
		FormView view = bill(null);
		// The tax office defaults to 71; choosing 72 sets transregional to the string true.
		assertEquals(71L, Seed.pk(view.getModel(), "taxauthority"));
		view.getModel().setValue("taxauthority", 72L);
		assertEquals("true", view.getModel().getValue("transregional"));
		// Territorial record 81 gives time point yearbefore with end month 3. Record 84 gives
		// yearafter with after month 1 and clears the end month to an empty string.
		view.getModel().setValue("basedatafield", 81L);
		assertEquals("yearbefore", view.getModel().getValue("taxtimepoint"));
		assertEquals("3", view.getModel().getValue("endmonth"));
		view.getModel().setValue("basedatafield", 84L);
		assertEquals("yearafter", view.getModel().getValue("taxtimepoint"));
		assertEquals("1", view.getModel().getValue("aftermonth"));
		assertEquals("", view.getModel().getValue("endmonth"));
		// Assets 101 and 102 together fill the acquire date, the house value 1000000 and the
		// change date. The pair gives 2020-06-01, while 101 alone later gives 2021-03-15.
		view.getModel().setValue("assetdatas", new Object[]{101L, 102L});
		assertEquals("2020-06-01", date(view.getModel().getValue("acquiredate")));
		assertEquals(0, new BigDecimal(1000000).compareTo((BigDecimal) view.getModel().getValue("housevalue")));
		assertEquals("2030-05-31", date(view.getModel().getValue("changedate")));
		// With values filled, another asset choice waits for the confirm.
		view.getModel().setValue("assetdatas", new Object[]{101L});
		assertEquals("2020-06-01", date(view.getModel().getValue("acquiredate")));
		Host.answer(true);
		assertEquals("2021-03-15", date(view.getModel().getValue("acquiredate")));
		assertEquals(3, view.f7("assetdatas", -1).size());
		view.getModel().createNewEntryRow("entryentity");
		// Reduction dates are moved to month bounds: 2024-03-15 becomes 2024-03-01, and 2024-06-10
		// becomes 2024-06-30.
		view.getModel().setValue("start", Store.toDate("2024-03-15"), 0);
		view.getModel().setValue("end", Store.toDate("2024-06-10"), 0);
		assertEquals("2024-03-01", date(view.getModel().getValue("start", 0)));
		assertEquals("2024-06-30", date(view.getModel().getValue("end", 0)));
		// A limit the territorial record sets no time point for takes the first one.
		view.getModel().setValue("taxpaylimit", "season");
		assertEquals("seasonbefore", view.getModel().getValue("taxtimepoint"));
	}

	@Test
	public void assetSelectorNeedsAccountOrgInAccountOrgDimension() {
		Host.login(1L, 6004L);
		FormView view = bill(null);
		// At org 6004 the selector is empty and asks for an account org; once 6003 is set, it
		// offers three assets.
		assertTrue(view.f7("assetdatas", -1).isEmpty());
		assertTrue(Host.log().contains("error: 请先填写核算组织。"));
		view.getModel().setValue("accountorg", 6003L);
		assertEquals(3, view.f7("assetdatas", -1).size());
	}

	@Test
	public void calculatePushesLandValueAfterConfirm() {
		FormView view = bill(5001L);
		// An area of 600 values this house at 600000, stored only after the confirm. House 5002 is
		// recalculated to 400000 in the same run, and the form shows the new value.
		view.getModel().setValue("area", new BigDecimal(600));
		view.click("calculate");
		assertEquals(0, Store.load(FCS, 5001L).getBigDecimal("value").signum());
		Host.answer(true);
		assertEquals(0, new BigDecimal(600000).compareTo(Store.load(FCS, 5001L).getBigDecimal("value")));
		assertEquals(0, new BigDecimal(400000).compareTo(Store.load(FCS, 5002L).getBigDecimal("value")));
		assertEquals(0, new BigDecimal(600000).compareTo((BigDecimal) view.getModel().getValue("value")));
		// Disabled houses are not calculated.
		view.getModel().setValue("enable", "0");
		view.click("calculate");
		assertTrue(Host.log().contains("operation: calculate cancelled"));
	}

	@Test
	public void passingSaveFillsAddressSyncsRentalAndMarksAssets() {
		FormView view = bill(5001L);
		// The rename and the asset link are saved after the confirm. The address is filled, rental
		// bill 301 takes the new building name, and asset 101 is marked 1.
		view.getModel().setValue("name", "Main Building East");
		view.getModel().setValue("assetdatas", new Object[]{101L});
		Host.answer(true);
		assertTrue(save(view).isSuccess());
		DynamicObject stored = Store.load(FCS, 5001L);
		assertEquals(Arrays.asList("广东省", "深圳市", "南山区"),
				Arrays.asList(stored.getString("province"), stored.getString("city"), stored.getString("country")));
		assertEquals("Main Building East", Store.load("tdm_house_rental_info", 301L).getString("buildingname"));
		assertEquals("1", Store.load("tdm_asset_data", 101L).getString("sourcestatus"));
		// Swapping to asset 102 sets 101 back to 0.
		view.getModel().setValue("assetdatas", new Object[]{102L});
		Host.answer(true);
		assertTrue(save(view).isSuccess());
		assertEquals("0", Store.load("tdm_asset_data", 101L).getString("sourcestatus"));
		assertTrue(view.invokeOperation("enable").isSuccess());
	}

	@Test
	public void saveValidatorsRefuseWhatTheRulesForbid() {
		Host.login(1L, 6002L);
		// Org 6002 is refused before any field check.
		assertEquals("当前税务组织未审核或不可用，无法执行当前操作。", save(bill(null)).getMessage());
		Host.login(1L, 6001L);
		FormView view = bill(null);
		assertEquals("请填写： \"房产属地管理\"。", save(view).getMessage());
		view.getModel().setValue("basedatafield", 81L);
		// Clearing the pay limit reports both the limit and the time point as missing.
		view.getModel().setValue("taxpaylimit", null);
		assertTrue(save(view).getMessages().containsAll(Arrays.asList("请填写： \"纳税期限\"。", "请填写： \"纳税时点\"。")));
		view.getModel().setValue("taxpaylimit", "year");
		view.getModel().setValue("acquiredate", Store.toDate("2024-05-01"));
		view.getModel().setValue("changedate", Store.toDate("2024-01-31"));
		// A change date before the acquire date gives both messages of the rule.
		assertEquals(Arrays.asList("纳税义务终止时间不得早于房产取得时间。", "房产取得时间不得晚于纳税义务终止时间。"), save(view).getMessages());
		view.getModel().setValue("changedate", null);
		// Office 72 is transregional, and the save refuses it with its own message.
		view.getModel().setValue("taxauthority", 72L);
		assertTrue(save(view).getMessage().startsWith("“跨区域申报”为“是”"));
		view.getModel().setValue("taxauthority", 71L);
		// Linking an asset that another house already generated from.
		view.getModel().setValue("assetdatas", new Object[]{104L});
		Host.answer(true);
		assertEquals("资产编码FA004已生成其他税源。", save(view).getMessage());
	}

	@Test
	public void reductionRowsKeepDatesInOrderAndApart() {
		FormView view = bill(5003L);
		view.getModel().createNewEntryRow("entryentity");
		view.getModel().setValue("taxdeduction", 401L, 0);
		view.getModel().setValue("start", Store.toDate("2019-12-01"), 0);
		// The first row's start of 2019-12-01 is refused against the house's acquire date.
		assertEquals("减免登记台账”第1行：减免起始时间（年、月）只能晚于房产取得时间。", save(view).getMessage());
		view.getModel().setValue("start", Store.toDate("2024-06-01"), 0);
		view.getModel().setValue("end", Store.toDate("2024-06-30"), 0);
		view.getModel().createNewEntryRow("entryentity");
		view.getModel().setValue("taxdeduction", 401L, 1);
		view.getModel().setValue("start", Store.toDate("2024-01-01"), 1);
		// An open end runs forever, so it overlaps the later row.
		assertEquals("配置的减免起止时间内已存在相同减免项目，请修改减免项目或者减免起止时间。", save(view).getMessage());
		// Ending row 2 at 2024-05-31 keeps it apart from row 1, which starts on 2024-06-01, so the
		// save passes.
		view.getModel().setValue("end", Store.toDate("2024-05-31"), 1);
		assertTrue(save(view).isSuccess());
		// A change date of 2024-05-15 falls before row 1's end of 2024-06-30.
		view.getModel().setValue("changedate", Store.toDate("2024-05-15"));
		assertEquals("“减免登记台账”第1行：减免终止时间（年、月）只能小于等于纳税义务终止时间。", save(view).getMessage());
	}

	@Test
	public void batchSaveChecksAndSyncsTheRecordsAfterARefusedOne() {
		// Each case breaks record 5003 in one field and saves it ahead of 5001. The refused
		// record's message comes first, and 5001 still pushes its name to rental 301. The last
		// case clears the org without checking a message.
		String[][] cases = {{"org", "6002", "当前税务组织未审核或不可用，无法执行当前操作。"}, {"basedatafield", null, "请填写： \"房产属地管理\"。"},
				{"taxpaylimit", null, "请填写： \"纳税期限\"。"}, {"org", null, null}};
		for (int i = 0; i < cases.length; i++) {
			DynamicObject refused = Store.load(FCS, 5003L);
			// The value is set as a Long id or as null.
			refused.set(cases[i][0], cases[i][1] == null ? null : Long.valueOf(cases[i][1]));
			DynamicObject next = Store.load(FCS, 5001L);
			next.set("name", "Main Building " + i);
			OperationResult result = Operations.execute(FCS, "save", new DynamicObject[]{refused, next});
			if (cases[i][2] != null) {
				assertEquals(cases[i][2], result.getMessages().get(0));
			}
			assertEquals("Main Building " + i, Store.load("tdm_house_rental_info", 301L).getString("buildingname"));
		}
		// a record refused for its dates does not sync its rental record
		DynamicObject late = Store.load(FCS, 5001L);
		late.set("name", "Late Building");
		late.set("changedate", Store.toDate("2019-12-31"));
		// A change date of 2019-12-31 makes the save fail, so rental 301 keeps Main Building 3
		// from the last loop pass.
		assertFalse(Operations.execute(FCS, "save", new DynamicObject[]{late}).isSuccess());
		assertEquals("Main Building 3", Store.load("tdm_house_rental_info", 301L).getString("buildingname"));
	}

	@Test
	public void batchSaveChecksTheReductionRowsOfEveryRecord() {
		// 5003 gets a dateless row and a row starting 2024-06-15. 5002 gets an open-ended row and
		// a later row of the same deduction. 5001 gets one closed row. Only 5001 saves, and the
		// reversed run shows the messages follow record order.
		DynamicObject blankStart = Store.load(FCS, 5003L);
		reduction(blankStart, 401L, null, null);
		reduction(blankStart, 402L, "2024-06-15", null);
		DynamicObject overlapping = Store.load(FCS, 5002L);
		reduction(overlapping, 401L, "2024-01-01", null);
		reduction(overlapping, 401L, "2024-06-01", "2024-12-31");
		DynamicObject single = Store.load(FCS, 5001L);
		reduction(single, 401L, "2024-01-01", "2024-12-31");
		OperationResult result = Operations.execute(FCS, "save", new DynamicObject[]{blankStart, overlapping, single});
		assertEquals(Arrays.asList("减免起始时间只能选择月初1号。", "配置的减免起止时间内已存在相同减免项目，请修改减免项目或者减免起止时间。"), result.getMessages());
		assertEquals(Arrays.asList(5001L), result.getSuccessPkIds());
		result = Operations.execute(FCS, "save", new DynamicObject[]{overlapping, blankStart});
		assertEquals(Arrays.asList("配置的减免起止时间内已存在相同减免项目，请修改减免项目或者减免起止时间。", "减免起始时间只能选择月初1号。"), result.getMessages());
	}

	/**
	 * Appends a reduction row to the house's entry, with the dates as strings or null.
	 */
	private static void reduction(DynamicObject house, long deduction, String start, String end) {
		DynamicObject row = house.getDynamicObjectCollection("entryentity").addNew();
		row.set("taxdeduction", deduction);
		row.set("start", start);
		row.set("end", end);
	}

	@Test
	public void importLogsOrgAndPayLimitRulesThenMeetsTheLicence() {
		// FC101 names org H002 and a territorial name padded with spaces; FC102 brings quarter
		// months and an end month.
		JSONArray rows = JSON.parseArray("[{\"number\":\"FC101\",\"org\":{\"number\":\"H002\"},\"basedatafield\":{\"name\":\" Year Before \"},\"dataflag\":\"x\"},"
				+ "{\"number\":\"FC102\",\"org\":{\"number\":\"H001\"},\"taxpaylimit\":\"season\",\"taxtimepoint\":\"seasonbefore\",\"firstquartermonth\":\"4\","
				+ "\"secondquartermonth\":\"6\",\"thirdquartermonth\":\"9\",\"fourthquartermonth\":\"12\",\"endmonth\":\"3\"}]");
		Map<Integer, List<String>> logs = Imports.run(FCS, rows, new HashMap<>()).getMessages();
		// Messages are keyed from 1 by record. FC101 stops at the org rule. FC102 reports quarter
		// month 4 as no option and then meets the licence.
		assertTrue(logs.get(1).get(0).startsWith("税务组织未审核或不可用"));
		assertEquals("一季度申报月份匹配不到下拉选项：4月。", logs.get(2).get(0));
		assertTrue(logs.get(2).get(1).startsWith("The tax cloud licence"));
		// The trimmed territorial name is matched: its pay limit and time point come in.
		assertEquals(Arrays.asList("year", "yearbefore", "3", "byFront"), Arrays.asList(rows.getJSONObject(0).getString("taxpaylimit"),
				rows.getJSONObject(0).getString("taxtimepoint"), rows.getJSONObject(0).getString("endmonth"), rows.getJSONObject(0).getString("dataflag")));
		// FC102's end month is cleared to an empty string, and FC101 is not stored.
		assertEquals("", rows.getJSONObject(1).getString("endmonth"));
		assertFalse(Store.rows(FCS).stream().anyMatch(r -> "FC101".equals(r.get("number"))));
	}

	@Test
	public void listManagesTerritoryDisablesWithLandWarningAndSyncsAssets() {
		ListView list = Host.list(FCS, new HashMap<>());
		// Without a selection, the territory operation only shows a tip.
		list.operate("fcsfcsdgl");
		assertTrue(Host.log().contains("tip: 请至少选择一条数据。"));
		list.select(Arrays.asList(5001L, 5003L));
		list.operate("fcsfcsdgl");
		ListView territories = (ListView) Host.current();
		// Picking territory 82 in the opened list and closing it writes its limit, time point and
		// quarter months onto house 5003.
		territories.select(Arrays.asList(82L));
		territories.close();
		DynamicObject house = Store.load(FCS, 5003L);
		assertEquals(Arrays.asList("82", "season", "seasonbefore", "3", "12"), Arrays.asList(house.getString("basedatafield.id"),
				house.getString("taxpaylimit"), house.getString("taxtimepoint"), house.getString("firstquartermonth"), house.getString("fourthquartermonth")));
		// Disable runs on the selection that is still held, 5001 and 5003.
		list.operate("disableconfirm");
		// The house without land is disabled at once; the one with land waits for the confirm.
		assertEquals(Arrays.asList("1", "0"), Arrays.asList(Store.load(FCS, 5001L).getString("enable"), Store.load(FCS, 5003L).getString("enable")));
		Host.answer(true);
		assertEquals("0", Store.load(FCS, 5001L).getString("enable"));
		list.select(Arrays.asList(5002L));
		// Syncing the asset data of 5002 sets its house value to 300000 and logs success.
		list.operate("sycnassetdata");
		assertEquals(0, new BigDecimal(300000).compareTo(Store.load(FCS, 5002L).getBigDecimal("housevalue")));
		assertTrue(Host.log().contains("success: 同步成功。"));
	}
}
