/*
 * Tests the land tax-source bill and its links to house records through the host harness, using
 * form views, list pickers, batch operations and imports. setUp gives every test the same seeded
 * data and login. Each test then drives field changes, clicks and operations and checks three
 * things: derived values, log lines, and what Store reloads after a save. Host.answer settles the
 * pending confirm and Host.current returns the picker the last click or operation opened.
 * House-row values are derived from the price, land area and house areas, and a save writes them
 * onto the linked house records.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Imports;
import kd.bos.host.ListView;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class TdsSourceInfoTest {
	/**
	 * Form key of the land bill under test.
	 */
	private static final String LAND = "tdm_tds_basic_info";
	/**
	 * Form key of the house records, reloaded through Store to see what a land save wrote to them.
	 */
	private static final String HOUSE = "tdm_fcs_basic_info";

	/**
	 * Reseeds before every test so saves, enables and disables from one test do not leak into the
	 * next; user 1 in org 100 is the login the permission test swaps out and back.
	 */
	@Before
	public void setUp() {
		Seed.example("data-i8.json");
		Host.login(1L, 100L);
	}

	/** The bill is licensed: tries begin behind preOpenForm. */
	private static FormView behind(Object pk) {
		// The false flag lets the view open where the plain three-argument open is cancelled and
		// only logged; a null pk gives a new bill, a number loads that stored record.
		return Host.open(LAND, pk, new HashMap<>(), false);
	}

	/**
	 * Row indexes follow call order because the new row is always the last one; setting housearea
	 * is what triggers the value recalculation the callers assert.
	 */
	private static void addHouse(FormView view, long house, String area) {
		view.invokeOperation("newhouseentry");
		int row = view.getModel().getEntryRowCount("houseentryentity") - 1;
		view.getModel().setValue("housenumber", house, row);
		view.getModel().setValue("housearea", new BigDecimal(area), row);
	}

	/**
	 * compareTo ignores scale, so "600000" matches 600000.00; the expected string doubles as the
	 * failure message, and a non-BigDecimal actual fails on the cast.
	 */
	private static void assertDecimal(String expected, Object actual) {
		assertEquals(expected, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
	}

	/**
	 * Substring match over the whole host log, so a line logged by any earlier step of the same
	 * test also counts.
	 */
	private static boolean logged(String part) {
		return Host.log().stream().anyMatch(l -> l.contains(part));
	}

	@Test
	public void landBillDerivesValuesAndPushesThemToItsHousesOnSave() {
		// Without the false flag the open is stopped before the form shows and leaves only a log
		// line.
		Host.open(LAND, null, new HashMap<>());
		assertTrue(logged("open cancelled: " + LAND));
		FormView view = behind(null);
		IDataModel m = view.getModel();
		assertEquals(81L, Seed.pk(m, "taxauthority"));
		// Picking territorial record 401 copies its period settings onto the bill: yearly limit,
		// year-before point, ending month 6.
		m.setValue("tdsapanage", 401L);
		assertEquals(Arrays.asList("year", "yearbefore", "6"), Arrays.asList(m.getValue("taxtimelimit"), m.getValue("taxtimepoint"), m.getValue("endmonth")));
		// Authority 82 switches transregional on; switching back to 81 keeps later saves from that
		// refusal.
		m.setValue("taxauthority", 82L);
		assertEquals("true", m.getValue("transregional"));
		m.setValue("taxauthority", 81L);
		view.click("level");
		ListView levels = (ListView) Host.current();
		assertEquals(2, levels.rows().size());
		// An id the picker did not list (504) is refused and logged, and only then does 502 set
		// level and standard.
		levels.select(Collections.singletonList(504L));
		assertTrue(logged("not in the list: 504"));
		levels.select(Collections.singletonList(502L));
		levels.close();
		assertEquals(Arrays.asList("二级", "18"), Arrays.asList(m.getValue("level"), String.valueOf(m.getValue("taxstandard"))));
		m.setValue("number", "TD100");
		m.setValue("price", new BigDecimal("1000000"));
		// With no change rows zdtdmj follows landarea, so 1,000,000 over 1000 gives a unit price
		// of 1000.
		m.setValue("landarea", new BigDecimal("1000"));
		assertDecimal("1000", m.getValue("zdtdmj"));
		assertDecimal("1000", m.getValue("landunitprice"));
		addHouse(view, 6003L, "300");
		// plot ratio 0.3: twice the building area at the unit price
		assertDecimal("300", m.getValue("jrjzmj", 0));
		assertDecimal("600000", m.getValue("value", 0));
		// A second house of 600 makes 900 over 1000, ratio 0.9; the price is then split by area,
		// 1,000,000 × 300/900 = 333,333.33 and × 600/900 = 666,666.67, together exactly the price.
		addHouse(view, 6006L, "600");
		assertDecimal("0.9", m.getValue("landplotratio"));
		assertDecimal("333333.33", m.getValue("value", 0));
		assertDecimal("666666.67", m.getValue("value", 1));
		// Save first asks saveConfirm and completes only after the answer.
		view.click("bar_save");
		assertTrue(logged("confirm[saveConfirm]"));
		Host.answer(true);
		// The id is read after the save because a new bill only gets it then; house 6006 must
		// point at it and hold its row's value.
		long landId = m.getDataEntity().getLong("id");
		DynamicObject house = Store.load(HOUSE, 6006L);
		assertEquals(landId, house.getLong("landtaxsource.id"));
		assertDecimal("666666.67", house.get("value"));
	}

	@Test
	public void valuesFollowPlotRatioAndLatestChangedAreaAndReductionsSnapToMonths() {
		FormView view = behind(null);
		IDataModel m = view.getModel();
		m.setValue("price", new BigDecimal("1000"));
		m.setValue("landarea", new BigDecimal("10"));
		// Three houses of area 1 each on land of 10 give a total of 3, ratio 0.3, and each row
		// gets 2 × 1 × 100 = 200.
		for (int i = 0; i < 3; i++) {
			view.invokeOperation("newhouseentry");
			m.setValue("housearea", BigDecimal.ONE, i);
		}
		// plot ratio 0.3 (building areas when no counted area): twice the area at 100 a square metre
		assertDecimal("0.3", m.getValue("landplotratio"));
		assertDecimal("200", m.getValue("value", 2));
		view.invokeOperation("newbgentry");
		m.setValue("bgdate", Store.toDate("2025-01-01"), 0);
		m.setValue("bglandarea", new BigDecimal("5"), 0);
		view.invokeOperation("newbgentry");
		m.setValue("bgdate", Store.toDate("2024-01-01"), 1);
		m.setValue("bglandarea", new BigDecimal("8"), 1);
		view.invokeOperation("newbgentry");
		// The third change row has no date and is passed over, so the 2025 row with area 5 wins
		// over the 2024 row with 8.
		m.setValue("bglandarea", new BigDecimal("9"), 2);
		// the latest dated change holds: 1000 over 5, plot ratio 0.6, the last house takes the remainder
		assertDecimal("5", m.getValue("zdtdmj"));
		assertDecimal("200", m.getValue("landunitprice"));
		assertDecimal("0.6", m.getValue("landplotratio"));
		// 1000 split three ways is 333.33 twice, and the last row takes 333.34 so the sum stays
		// 1000; string form checks the two-decimal scale too.
		assertEquals(Arrays.asList("333.33", "333.33", "333.34"), Arrays.asList(String.valueOf(m.getValue("value", 0)),
				String.valueOf(m.getValue("value", 1)), String.valueOf(m.getValue("value", 2))));
		m.createNewEntryRow("entryentity");
		// Reduction dates snap outward to whole months: 15 March becomes 1 March and 10 June
		// becomes 30 June.
		m.setValue("start", Store.toDate("2025-03-15"), 0);
		m.setValue("end", Store.toDate("2025-06-10"), 0);
		assertEquals(Arrays.asList(Store.toDate("2025-03-01"), Store.toDate("2025-06-30")), Arrays.asList(m.getValue("start", 0), m.getValue("end", 0)));
	}

	@Test
	public void houseRowsNeedPermissionRemovedHousesAreReleasedAndOtherLandsHousesRefused() {
		// User 2 lacks the house permission, so the new-row operation logs the error and land 7001
		// keeps its two existing rows.
		Host.login(2L, 100L);
		FormView view = behind(7001L);
		view.invokeOperation("newhouseentry");
		assertTrue(logged("error: 无“房产基础信息”的“计算应摊入土地价值”权限"));
		assertEquals(2, view.getModel().getEntryRowCount("houseentryentity"));
		// The view is reopened after logging back in so it runs under user 1's rights.
		Host.login(1L, 100L);
		view = behind(7001L);
		view.getModel().setEntryCurrentRowIndex("houseentryentity", 1);
		// Row 1 of land 7001 is house 6002; removing it and saving releases that house, clearing
		// its link and zeroing its value.
		view.invokeOperation("deletehouseentry");
		addHouse(view, 6005L, "500");
		view.click("bar_save");
		Host.answer(true);
		DynamicObject released = Store.load(HOUSE, 6002L);
		assertNull(released.getDynamicObject("landtaxsource"));
		assertDecimal("0", released.get("value"));
		// House 6005 already belongs to land 7002, so the save logs a refusal for it and leaves
		// its link unchanged, while 6001 stays on 7001.
		assertTrue(logged("error: 房产编号FC005已关联土地编号TD002"));
		assertEquals(7002L, Store.load(HOUSE, 6005L).getLong("landtaxsource.id"));
		assertEquals(7001L, Store.load(HOUSE, 6001L).getLong("landtaxsource.id"));
	}

	@Test
	public void assetsFillLandValuesAndTheSelectorNeedsTheAccountingOrgByDimension() {
		// Opening from asset data fills the acquisition date, change date and price from assets
		// 901 and 902 of accounting org 150.
		HashMap<String, Object> params = new HashMap<>();
		params.put("source", "assetdata");
		params.put("assetids", Arrays.asList(901L, 902L));
		params.put("accountorg", "150");
		IDataModel m = Host.open(LAND, null, params, false).getModel();
		assertEquals(Arrays.asList(Store.toDate("2019-07-01"), Store.toDate("2025-05-31")), Arrays.asList(m.getValue("obtaintime"), m.getValue("changetime")));
		assertDecimal("300000", m.getValue("price"));
		// Narrowing the asset selection asks updateassetdata, and accepting recomputes the price
		// from asset 901 alone.
		m.setValue("assetdatas", new Object[]{901L});
		assertTrue(logged("confirm[updateassetdata]"));
		Host.answer(true);
		assertDecimal("500000", m.getValue("price"));
		// With login org 400 the asset selector returns nothing and asks for the accounting org
		// first.
		Host.login(1L, 400L);
		FormView view = behind(null);
		assertTrue(view.f7("assetdatas", -1).isEmpty());
		assertTrue(logged("error: 请先填写核算组织。"));
		// without the assertvalueform parameter nothing is derived
		view.getModel().setValue("landarea", BigDecimal.TEN);
		assertDecimal("0", view.getModel().getValue("zdtdmj"));
	}

	@Test
	public void landListSetsTerritorialRecordOnSelectedRowsAndWarnsOnDisable() {
		ListView list = Host.list(LAND, new HashMap<>());
		// Running the operation with no selection only shows a tip.
		list.operate("tdsdgl");
		assertTrue(logged("tip: 请选择至少一条数据。"));
		list.select(Arrays.asList(7001L, 7003L));
		list.operate("tdsdgl");
		ListView picker = (ListView) Host.current();
		// a territorial record without land tax limit is not offered
		assertEquals(3, picker.rows().size());
		// Picking record 402 writes its half-year settings onto the selected land 7003.
		picker.select(Collections.singletonList(402L));
		picker.close();
		DynamicObject land = Store.load(LAND, 7003L);
		assertEquals(402L, land.getLong("tdsapanage.id"));
		assertEquals(Arrays.asList("halfyear", "halfyearbefore", "6", "12"), Arrays.asList(land.get("taxtimelimit"),
				land.get("taxtimepoint"), land.get("firsthalfmonth"), land.get("secondhalfmonth")));
		// Disable keeps both rows selected: 7003 is disabled, and land TD001 is reported as still
		// linked to house records.
		list.operate("disable");
		assertEquals("0", Store.load(LAND, 7003L).getString("enable"));
		assertTrue(logged("土地编号TD001已关联房产基础"));
	}

	@Test
	public void saveAndEnableCheckOrgAuthorityAddressDatesAndHouses() {
		FormView view = behind(7003L);
		IDataModel m = view.getModel();
		// Save checks run one at a time here: an unusable org, then transregional on authority 82,
		// then an acquisition date after the end date.
		m.setValue("org", 300L);
		view.click("bar_save");
		assertTrue(logged("当前税务组织未审核或不可用"));
		m.setValue("org", 100L);
		m.setValue("taxauthority", 82L);
		view.click("bar_save");
		assertTrue(logged("“跨区域申报”为“是”"));
		m.setValue("taxauthority", 81L);
		m.setValue("obtaintime", Store.toDate("2024-06-01"));
		m.setValue("changetime", Store.toDate("2024-01-31"));
		view.click("bar_save");
		assertTrue(logged("土地取得时间不得晚于纳税义务终止时间"));
		m.setValue("changetime", null);
		// With every check passing, the address value is resolved into province, city and district
		// on save.
		m.setValue("addr", "32");
		view.click("bar_save");
		DynamicObject land = Store.load(LAND, 7003L);
		assertEquals(Arrays.asList("广东省", "深圳市", "南山区"), Arrays.asList(land.get("province"), land.get("city"), land.get("country")));
		// a linked house that is disabled stops the enable
		DynamicObject house = Store.load(HOUSE, 6002L);
		house.set("enable", "0");
		Store.save(house);
		ListView list = Host.list(LAND, new HashMap<>());
		list.select(Collections.singletonList(7001L));
		list.operate("enable");
		assertTrue(logged("房产编号FC002状态为禁用"));
	}

	@Test
	public void batchSaveAndEnableCheckTheRecordsAfterAnUnusableOrg() {
		DynamicObject unusable = Store.load(LAND, 7002L);
		unusable.set("org", 300L);
		Store.save(unusable);
		DynamicObject coarse = Store.load(LAND, 7001L);
		coarse.set("taxauthority", 82L);
		coarse.set("transregional", "true");
		Store.save(coarse);
		DynamicObject located = Store.load(LAND, 7003L);
		located.set("addr", "32");
		Store.save(located);
		for (String op : Arrays.asList("save", "enable")) {
			OperationResult result = Operations.execute(LAND, op, new DynamicObject[]{Store.load(LAND, 7002L), Store.load(LAND, 7001L), Store.load(LAND, 7003L)});
			assertTrue(result.getMessages().get(0).startsWith("当前税务组织未审核或不可用"));
			assertTrue(result.getMessages().get(1).startsWith("“跨区域申报”为“是”"));
			assertEquals(Collections.singletonList(7003L), result.getSuccessPkIds());
			DynamicObject land = Store.load(LAND, 7003L);
			assertEquals(Arrays.asList("广东省", "深圳市", "南山区"), Arrays.asList(land.get("province"), land.get("city"), land.get("country")));
			// Blanking province after each pass makes the enable pass refill the region fields
			// itself instead of relying on what save left.
			land.set("province", "");
			Store.save(land);
		}
	}

	@Test
	public void importChecksAndFillsRowsThenTheLicenceRefusesThem() {
		// Row 1 names an org that resolves to nothing, row 2 names a territorial record kept
		// verbatim with its spaces, and row 3 passes its checks and gets filled.
		JSONArray rows = JSON.parseArray("[{\"number\":\"TD201\",\"org\":{\"number\":\"L003\"}},"
				+ "{\"number\":\"TD202\",\"org\":{\"number\":\"L001\"},\"tdsapanage\":{\"name\":\" Disabled \"}},"
				+ "{\"number\":\"TD203\",\"org\":{\"number\":\"L001\"},\"tdsapanage\":{\"name\":\"Year Before \"},"
				+ "\"assetdatas\":{\"assetcode\":\"ZC001,ZC002,ZC003\"}}]");
		ImportLogger logger = Imports.run(LAND, rows, new HashMap<>());
		// Row numbers are 1-based and compared as a set, so the order of failures does not matter.
		assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3)), new TreeSet<>(logger.getFailed()));
		assertTrue(logger.getMessages().get(1).get(0).contains("编码L003"));
		assertTrue(logger.getMessages().get(2).get(0).contains("土地属地管理名称= Disabled "));
		// The import writes derived values back into the passed JSON rows, so row 3's period
		// settings and asset data can be read from it.
		JSONObject filled = rows.getJSONObject(2);
		assertEquals(Arrays.asList("year", "yearbefore", "6"), Arrays.asList(filled.get("taxtimelimit"), filled.get("taxtimepoint"), filled.get("endmonth")));
		assertEquals(Store.toDate("2019-07-01"), filled.get("obtaintime"));
		assertDecimal("300000", filled.get("price"));
		assertEquals(Store.toDate("2025-05-31"), filled.get("changetime"));
		List<String> last = logger.getMessages().get(3);
		// Row 3 passes the data checks but is refused at the end by the licence, its last message.
		assertTrue(last.get(last.size() - 1).contains("licence"));
	}
}
