/*
 * Exercises the rental-house tax source bill tdm_house_rental_info: its add-rent dialog, its save,
 * enable and import operations, the rent ledger list, and the period helpers of
 * FcsByHireSourceInfoUtils and DateUtils. Each test starts from the data-i7 seed as user 1 at org
 * 7001, where the plain open of the bill is cancelled, so bills are opened through bill. Several
 * tests follow ledger rows whose rentid carries a _modify suffix across delete, save and close: a
 * save strips the suffix, and a close with yes drops the staged rows.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.ListView;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.formplugin.Seed;
import kd.taxc.tdm.formplugin.utils.FcsByHireSourceInfoUtils;

import org.junit.Before;
import org.junit.Test;

public class FcsByHireSourceInfoTest {
	private static final String RENTAL = "tdm_house_rental_info";

	@Before
	public void setUp() {
		Seed.example("data-i7.json");
		Host.login(1L, 7001L);
	}

	/** The rental bill, behind the licence check. */
	private static FormView bill(Object pk) {
		return Host.open(RENTAL, pk, new HashMap<>(), false);
	}

	/**
	 * Renders each row's decimal without trailing zeros as plain text, so 3000.00 and 3000 compare
	 * equal as strings.
	 */
	private static List<String> column(DynamicObjectCollection rows, String field) {
		return rows.stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
	}

	/** The add dialog hands back its record (with period rows) as the platform's dialog would. */
	private static void dialogReturns(String tenant, BigDecimal income, Map<String, Object> extra, String... rents) {
		// Must run while the add dialog is the current view. It fills a record from 2024-01-01 to
		// 2024-06-30 and adds one period row per rent, starting in months 1 and 4 for two rents.
		// It returns the record under result together with the extra keys: the tests pass id for
		// an added row and rowIndex for an edited one.
		FormView dialog = Host.current();
		assertEquals("tdm_house_rent_add", dialog.getEntityId());
		dialog.getModel().setValue("startdate", Store.toDate("2024-01-01"));
		dialog.getModel().setValue("enddate", Store.toDate("2024-06-30"));
		dialog.getModel().setValue("tenantry", tenant);
		dialog.getModel().setValue("rentincome", income);
		for (int i = 0; i < rents.length; i++) {
			dialog.getModel().createNewEntryRow("entryentity");
			dialog.getModel().setValue("skssq", "2024-0" + (i * 3 + 1) + "~", i);
			dialog.getModel().setValue("rent", new BigDecimal(rents[i]), i);
		}
		Map<String, Object> data = new HashMap<>(extra);
		data.put("result", dialog.getModel().getDataEntity());
		dialog.returnDataToParent(data);
		dialog.close();
	}

	@Test
	public void billSplitsRentByPeriodAndTakesDialogRows() {
		// The plain open is cancelled, and the last log line records it.
		Host.open(RENTAL, null, new HashMap<>());
		assertTrue(Host.log().get(Host.log().size() - 1).startsWith("open cancelled: tdm_house_rental_info"));
		FormView view = bill(null);
		// Picking territorial record 85 asks for a confirm; answering yes fills the time point
		// seasonbefore.
		view.getModel().setValue("fcsapanage", 85L);
		Host.answer(true);
		assertEquals("seasonbefore", view.getModel().getValue("taxtimepoint"));
		view.getModel().setValue("contractincome", new BigDecimal(12000));
		view.getModel().setValue("contractstart", Store.toDate("2024-02-01"));
		view.getModel().setValue("contractend", Store.toDate("2025-01-20"));
		// 12000 over 2024-02-01 to 2025-01-20 counts as 12 months, or 1000 a month. Split by
		// season, February and March give 2000, each full season gives 3000, and January 2025
		// gives 1000.
		assertEquals(12, view.getModel().getValue("monthnumber"));
		assertEquals(Arrays.asList("2000", "3000", "3000", "3000", "1000"), column(view.getModel().getEntryEntity("tdm_house_rental_edit"), "rent"));
		// No to the limit change puts the old limit back.
		view.getModel().setValue("fcsbyhirelimit", "year");
		Host.answer(false);
		assertEquals("season", view.getModel().getValue("fcsbyhirelimit"));
		// The add dialog returns rents 3000 and 2500, so the row's income becomes their sum 5500
		// instead of the entered 6000. The log shows the income cell given a colour style.
		view.click("rentaddentry");
		Map<String, Object> added = new HashMap<>();
		added.put("id", "880001");
		dialogReturns("Tenant N", new BigDecimal(6000), added, "3000", "2500");
		DynamicObject rent = view.getModel().getEntryRowEntity("rententryentity", 0);
		assertEquals(880001L, rent.getLong("id"));
		assertEquals(0, new BigDecimal(5500).compareTo(rent.getBigDecimal("rentincome")));
		assertEquals(Arrays.asList("3000", "2500"), column(rent.getDynamicObjectCollection("subentryentity"), "rental"));
		assertTrue(Host.log().contains("cell style: rententryentity row 0 rentincome #fbda03"));
		// Reduction limits: the ratio list, the nil list and 12 % of the rest, over the rents inside the range.
		long[] codes = {411L, 412L, 413L};
		for (int i = 0; i < codes.length; i++) {
			view.getModel().createNewEntryRow("entryentity");
			view.getModel().setValue("taxdeduction", codes[i], i);
			view.getModel().setValue("ratio", new BigDecimal("0.6"), i);
			view.getModel().setValue("start", Store.toDate("2024-01-15"), i);
			view.getModel().setValue("end", Store.toDate("2024-06-10"), i);
			view.getModel().setValue("monthly", true, i);
		}
		// The rents inside the range are 3000 and 2500, so 5500 over six months is 916.67 a month.
		// The first code gives 0.6 of that, 550.002, the second gives 0, and the third gives 0.12
		// times 550.002, 66.00024.
		assertEquals(Arrays.asList("550.002", "0", "66.00024"), column(view.getModel().getEntryEntity("entryentity"), "monthlimit"));
		// Editing the row through the dialog replaces its values and its sub-rows.
		((EntryGrid) view.getControl("rententryentity")).hyperLinkClick("startdate", 0);
		Map<String, Object> edited = new HashMap<>();
		edited.put("rowIndex", 0);
		dialogReturns("Tenant M", new BigDecimal(6000), edited, "3000", "3000");
		// The row object fetched earlier now holds the dialog's values, so the edit changed that
		// row in place.
		assertEquals("Tenant M", rent.getString("tenantry"));
		assertEquals(Arrays.asList("3000", "3000"), column(rent.getDynamicObjectCollection("subentryentity"), "rental"));
		// With rents 3000 and 3000 the monthly rent is 1000, and 0.6 of it gives 600.
		assertEquals("600", column(view.getModel().getEntryEntity("entryentity"), "monthlimit").get(0));
	}

	@Test
	public void saveCommitsStagedRowsAndRemovesLedgerOfDeletedRentRows() {
		// Another bill's save leaves this bill's staged rows alone.
		bill(302L).click("bar_save");
		assertEquals("3012_modify", Store.load("tcret_zjcj_accdet", 9103L).getString("rentid"));
		assertEquals("3012", Store.load("tcret_adjust_detail", 9202L).getString("rentid"));
		FormView view = bill(301L);
		// The ledger rows of the deleted rent row stay until save, as the refused save below
		// shows.
		view.getModel().deleteEntryRow("rententryentity", 0);
		// A later reduction-row delete must not lose the rent row delete.
		view.getModel().deleteEntryRow("entryentity", 0);
		view.click("bar_save");
		// After the save only 9103 remains in the account-detail table. 9203 has lost its _modify
		// suffix, 9201 of the deleted rent is gone and the province is filled.
		assertEquals(Arrays.asList(9103L), Store.rows("tcret_zjcj_accdet").stream().map(r -> Store.pk(r.get("id"))).collect(Collectors.toList()));
		assertEquals("3012", Store.load("tcret_adjust_detail", 9203L).getString("rentid"));
		assertNull(Store.load("tcret_adjust_detail", 9201L));
		assertEquals("广东省", Store.load(RENTAL, 301L).getString("province"));
		// Org 7002 fails the org check, so saving a new bill there is cancelled with the error.
		Host.login(1L, 7002L);
		bill(null).click("bar_save");
		assertTrue(Host.log().contains("error: 当前税务组织未审核或不可用，无法执行当前操作。"));
		assertTrue(Host.log().contains("operation: save cancelled"));
	}

	@Test
	public void saveRefusedForTheOrgLeavesLedgerAndStagedRows() {
		FormView view = bill(301L);
		// Moving the bill to org 7002 makes the save fail. The rent-row delete must then leave
		// ledger row 9101 of rent 3011 and the staged rows as they were.
		view.getModel().setValue("org", 7002L);
		view.getModel().deleteEntryRow("rententryentity", 0);
		view.click("bar_save");
		assertTrue(Host.log().contains("operation: save cancelled"));
		assertEquals("3011", Store.load("tcret_zjcj_accdet", 9101L).getString("rentid"));
		assertEquals("3012_modify", Store.load("tcret_zjcj_accdet", 9103L).getString("rentid"));
		assertEquals("3012_modify", Store.load("tcret_adjust_detail", 9203L).getString("rentid"));
	}

	@Test
	public void saveRemovesLedgerOfRentRowsDeletedInSeparateActions() {
		FormView view = bill(301L);
		// Two deletes at index 0 remove the bill's two rent rows one after the other; the save
		// must clear the ledger of both, so both tables end up empty.
		view.getModel().deleteEntryRow("rententryentity", 0);
		view.getModel().deleteEntryRow("rententryentity", 0);
		view.click("bar_save");
		assertTrue(Store.rows("tcret_zjcj_accdet").isEmpty());
		assertTrue(Store.rows("tcret_adjust_detail").isEmpty());
	}

	@Test
	public void closingWithChangesAsksThenDropsStagedRows() {
		FormView view = bill(302L);
		// A changed field makes close ask for a confirm; answering no keeps the bill as the
		// current view.
		view.getModel().setValue("leasearea", new BigDecimal(30));
		view.close();
		Host.answer(false);
		assertEquals(view, Host.current());
		view.close();
		Host.answer(true);
		assertTrue(Host.log().contains("closed: tdm_house_rental_info"));
		// Only the closed bill's staged rows are dropped: those of bill 301 stay.
		assertEquals("3012_modify", Store.load("tcret_zjcj_accdet", 9103L).getString("rentid"));
		assertEquals("3012_modify", Store.load("tcret_adjust_detail", 9203L).getString("rentid"));
		// Closing bill 301 with yes drops its staged 9103 and 9203, while the committed 9102
		// stays.
		view = bill(301L);
		view.getModel().setValue("leasearea", new BigDecimal(30));
		view.close();
		Host.answer(true);
		assertNull(Store.load("tcret_zjcj_accdet", 9103L));
		assertNull(Store.load("tcret_adjust_detail", 9203L));
		assertEquals("3012", Store.load("tcret_zjcj_accdet", 9102L).getString("rentid"));
	}

	@Test
	public void saveAndEnableValidatorsRefuseBadRecords() {
		FormView view = bill(302L);
		// Bill 302 fails save on the territory check.
		assertEquals("该出租房产未在房产基础信息中进行房产属地管理划分", view.invokeOperation("save").getMessage());
		String[][] cases = {{"303", "save", "减免起始时间只能选择月初1号。"}, {"304", "enable", "减免终止时间只能选择月末最后1天。"},
				{"305", "save", "配置的“减免起始时间”不得大于等于“减免终止时间”，请修改“减免起始时间”或“减免终止时间”。"},
				{"306", "enable", "配置的减免起止时间内已存在相同减免项目，请修改减免项目或者减免起止时间。"}};
		// Each stored record from 303 to 306 runs the named operation through Operations, outside
		// any view, and must fail with its message.
		for (String[] c : cases) {
			DynamicObject[] objs = {Store.load(RENTAL, Long.valueOf(c[0]))};
			assertEquals(c[2], Operations.execute(RENTAL, c[1], objs).getMessage());
		}
		// Record 301 passes every enable check.
		assertTrue(Operations.execute(RENTAL, "enable", new DynamicObject[]{Store.load(RENTAL, 301L)}).isSuccess());
	}

	@Test
	public void importLogsBadRowsAndSplitsGoodRentsBeforeTheLicence() {
		// The log map is keyed from 1 by record. In order, the records are an unknown house FR999,
		// FR002 with its territory disabled, a bad date, overlapping rents, a valid record, two
		// identical rents and a record without rents.
		JSONArray rows = JSON.parseArray("[{\"fcsbasicinfo\":{\"number\":\"FR999\"}},"
				+ "{\"fcsbasicinfo\":{\"number\":\"FR002\"},\"rententryentity\":[]},"
				+ "{\"fcsbasicinfo\":{\"number\":\"FR001\"},\"rententryentity\":[{\"startdate\":\"x1\",\"rentincome\":1}]},"
				+ "{\"fcsbasicinfo\":{\"number\":\"FR001\"},\"rententryentity\":[{\"startdate\":\"2024-01-01\",\"enddate\":\"2024-06-30\",\"rentincome\":6000},"
				+ "{\"startdate\":\"2024-06-01\",\"enddate\":\"2024-12-31\",\"rentincome\":6000}]},"
				+ "{\"fcsbasicinfo\":{\"number\":\"FR001\"},\"rententryentity\":[{\"startdate\":\"2024-02-01\",\"enddate\":\"2025-01-31\",\"rentincome\":12000}]},"
				+ "{\"fcsbasicinfo\":{\"number\":\"FR001\"},\"rententryentity\":[{\"startdate\":\"2024-01-01\",\"enddate\":\"2024-06-30\",\"rentincome\":6000},"
				+ "{\"startdate\":\"2024-01-01\",\"enddate\":\"2024-06-30\",\"rentincome\":6000}]},"
				+ "{\"fcsbasicinfo\":{\"number\":\"FR001\"}}]");
		Map<Integer, List<String>> logs = Imports.run(RENTAL, rows, new HashMap<>()).getMessages();
		assertEquals("导入的出租房产未在房产基础信息中进行房产属地管理划分。", logs.get(1).get(0));
		assertTrue(logs.get(2).get(0).contains("房产属地管理名称=Rent Disabled"));
		assertEquals("x1：日期格式错误，正确格式为: YYYY-MM-DD", logs.get(3).get(0));
		assertTrue(logs.get(4).get(0).contains("2024-01-01至2024-06-30与2024-06-01至2024-12-31交叉"));
		assertTrue(logs.get(5).get(0).startsWith("The tax cloud licence of app tcret is not active for org 7001"));
		// Two identical rent rows overlap each other.
		assertTrue(logs.get(6).get(0).contains("2024-01-01至2024-06-30与2024-01-01至2024-06-30交叉"));
		// A record with no rent rows goes on to the licence check.
		assertTrue(logs.get(7).get(0).startsWith("The tax cloud licence of app tcret is not active for org 7001"));
		// Record 5 passed every row check, so its rent was split into the JSON row before the
		// licence stopped it: 12 months, eachrentincome 3000.00 and rents 2000.00, three times
		// 3000.00, and 1000.00.
		com.alibaba.fastjson.JSONObject rent = rows.getJSONObject(4).getJSONArray("rententryentity").getJSONObject(0);
		assertEquals(Arrays.asList("12", "3000.00", "12000"), Arrays.asList(rent.getString("rentmonth"), rent.getString("eachrentincome"), rent.getString("rentalincome")));
		assertEquals("[2000.00, 3000.00, 3000.00, 3000.00, 1000.00]", rent.getJSONArray("subentryentity").stream()
				.map(r -> ((Map<?, ?>) r).get("rental").toString()).collect(Collectors.toList()).toString());
		assertEquals("seasonbefore", rows.getJSONObject(4).getString("taxtimepoint"));
	}

	@Test
	public void rentLedgerListLinksExportsAndCollects() {
		// The org filter goes in as a list parameter; the collection page later gets it back as
		// orgid 7001.
		Map<String, Object> params = new HashMap<>();
		params.put("houserentalinfo.org.id", "7001");
		ListView list = Host.list("tdm_house_rental", params);
		// The start-date column shows start and end dates joined by a dash.
		assertEquals("2024-01-01-2024-06-30", list.format(Store.load("tdm_house_rental", 3011L)).get("startdate"));
		// The contract-number link opens the bill through the licence check, so the open is
		// cancelled.
		list.hyperLinkClick("houserentalinfo_leasecontractno", 3011L);
		assertTrue(Host.log().contains("open cancelled: tdm_house_rental_info The tax cloud licence of app tcret is not active for org 7001."));
		// Deleting 3021 under the open list makes its link report the record gone.
		Store.delete("tdm_house_rental", 3021L);
		list.hyperLinkClick("houserentalinfo_leasecontractno", 3021L);
		assertTrue(Host.log().contains("error: 数据已不存在，请刷新页面。"));
		list.select(Arrays.asList(3011L, 3021L));
		// The export of this selection is cancelled.
		list.operate("exportlist_expt");
		assertTrue(Host.log().contains("operation: exportlist_expt cancelled"));
		// The collection page gets the org, and closing it refreshes the list.
		list.click("rentcollection");
		assertEquals("7001", Host.current().getFormShowParameter().getCustomParams().get("orgid"));
		Host.current().close();
		assertTrue(Host.log().contains("operation: refresh ok"));
	}

	@Test
	public void periodsMonthCountsAndIncomeFollowTheLimit() {
		// The half-years touched by 2024-05-10 to 2025-01-02 are listed whole. A range that ends
		// before it starts gives null.
		assertEquals(Arrays.asList("2024-01-01~2024-06-30", "2024-07-01~2024-12-31", "2025-01-01~2025-06-30"),
				FcsByHireSourceInfoUtils.getAllSkssq("halfyear", Store.toDate("2024-05-10"), Store.toDate("2025-01-02")));
		assertEquals(Arrays.asList("2024-01-01~2024-12-31"), FcsByHireSourceInfoUtils.getAllSkssq("year", Store.toDate("2024-05-10"), Store.toDate("2024-12-31")));
		assertNull(FcsByHireSourceInfoUtils.getAllSkssq("season", Store.toDate("2024-05-10"), Store.toDate("2024-01-02")));
		// These are the months left in the first period: May 31 in a half-year leaves May and
		// June, so 2; May 1 in a year leaves May to December, so 8; a monthly limit gives 1.
		assertEquals(Arrays.asList(2, 8, 1), Arrays.asList(FcsByHireSourceInfoUtils.getFirstMonthNum("halfyear", Store.toDate("2024-05-31")),
				FcsByHireSourceInfoUtils.getFirstMonthNum("year", Store.toDate("2024-05-01")), FcsByHireSourceInfoUtils.getFirstMonthNum("month", Store.toDate("2024-05-20"))));
		// The 15-day rule: a remainder of more than half a month counts as one, a shortfall of more takes one off.
		assertEquals(Arrays.asList(12, 12, 5), Arrays.asList(DateUtils.getMonthDiff(Store.toDate("2024-01-01"), Store.toDate("2024-12-31")),
				DateUtils.getMonthDiff(Store.toDate("2024-01-15"), Store.toDate("2025-01-14")), DateUtils.getMonthDiff(Store.toDate("2024-01-31"), Store.toDate("2024-07-10"))));
		// Zero months gives zero; 100 spread over 9 months, taken for 3 months, gives 33.33.
		assertEquals(0, BigDecimal.ZERO.compareTo(FcsByHireSourceInfoUtils.getEachIncome(new BigDecimal(100), 0, 3)));
		assertEquals(new BigDecimal("33.33"), FcsByHireSourceInfoUtils.getEachIncome(new BigDecimal(100), 9, 3));
	}

	@Test
	public void batchEnableChecksTheTerritoryOfTheRecordsAfterOneWithout() {
		// Record 302 comes first and is refused for its territory. Record 301, with its territory
		// cleared, must still be checked after it, which gives two messages and no successes.
		DynamicObject unassigned = Store.load(RENTAL, 301L);
		unassigned.set("fcsapanage", null);
		kd.bos.entity.operate.result.OperationResult result = Operations.execute(RENTAL, "enable", new DynamicObject[]{Store.load(RENTAL, 302L), unassigned});
		assertEquals(Arrays.asList("该出租房产未在房产基础信息中进行房产属地管理划分", "该出租房产未在房产基础信息中进行房产属地管理划分"), result.getMessages());
		assertTrue(result.getSuccessPkIds().isEmpty());
	}
}
