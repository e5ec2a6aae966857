/*
 * Tests the land appreciation clearing unit bill on the data-i13.json seed, and RuleConfigService
 * directly in the last test. The project selector depends on the accounting and tax orgs; choosing
 * a project fills its info, and a change of project asks before clearing the areas below.
 * Pre-payment rows check their validity dates against the payment deadline and against rows of the
 * same building type. Rooms come from a plan, by hand or by rule, which also sets the
 * specific-state flag; batch edit offers fields according to the bill's params. Save is refused
 * for an unusable tax org or without pre-payment rows.
 */
package kd.taxc.tdm.formplugin.landAppreciation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.taxc.tdm.business.landAppreciation.RuleConfigService;
import kd.taxc.tdm.business.landAppreciation.RulesDto;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class ClearingUnitBillPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i13.json");
		Host.login(13001L, 13100L);
	}

	/**
	 * True if the exact line was logged since the seed was loaded or since the last clear of the
	 * log.
	 */
	private static boolean logged(String line) {
		return Host.log().contains(line);
	}

	@Test
	public void projectCascadeFillsInfoAndCancelledChangeRestoresIt() {
		FormView view = Host.open("tdm_tdzzsxm", null, new HashMap<>());
		// The project selector needs both orgs first, so this call only shows a tip.
		view.f7("taxproject", -1);
		assertTrue(logged("tip: 请先选择核算组织和税务组织。"));
		view.getModel().setValue("org", 13100L);
		// Setting the accounting org also fills the tax org.
		assertEquals(13100L, Seed.pk(view.getModel(), "taxorg"));
		assertEquals(Arrays.asList(13700L, 13701L), ids(view.f7("taxproject", -1)));
		// pick chooses row 13700 in the open selector, which fills number, tax authority and
		// address from the project.
		view.pick("taxproject", -1, 13700L);
		assertEquals("XM-01", view.getModel().getValue("number"));
		assertEquals(13500L, Seed.pk(view.getModel(), "taxauthority"));
		assertEquals("滨江路1号", view.getModel().getValue("address"));
		view.getModel().setValue("taxproject", 13701L);
		assertTrue(logged("confirm[taxproject]: 下方区域所有内容会被清空，是否继续操作？"));
		// Answering no restores project 13700 together with its name and address.
		Host.answer(false);
		assertEquals(13700L, Seed.pk(view.getModel(), "taxproject"));
		assertEquals("滨江花园一期", view.getModel().getValue("name"));
		assertEquals("滨江路1号", view.getModel().getValue("address"));
		// Yes clears the areas below; the new project has no base project, so no address.
		view.getModel().setValue("taxproject", 13701L);
		Host.answer(true);
		assertEquals("XM-02", view.getModel().getValue("number"));
		assertEquals("", view.getModel().getValue("address"));
		// The new project starts with one blank pre-payment row.
		assertEquals(1, view.getModel().getEntryRowCount("prepaymentinfo"));
		// The blank pre-payment row keeps the save refused until building type and rate are there.
		view.click("bar_save");
		assertTrue(logged("error: 请完善项目征收信息。"));
		// A building type without sub-type clears the rate (a decimal reads 0 when cleared).
		view.getModel().setValue("buildingtype", 14002L, 0);
		// Building type 14002 has no sub-type, so the rate is cleared; assertEquals against
		// BigDecimal.ZERO also requires scale 0, unlike the compareTo checks elsewhere.
		assertEquals(BigDecimal.ZERO, view.getModel().getValue("prelevyrate", 0));
		view.getModel().setValue("buildingtype", 14001L, 0);
		// Building type 14001 fills its sub-type 14101 and the rate 0.02.
		assertEquals(14101L, Seed.pk(view.getModel(), "subbuildingtype", 0));
		assertEquals(0, new BigDecimal("0.02").compareTo((BigDecimal) view.getModel().getValue("prelevyrate", 0)));
	}

	/**
	 * Returns the primary keys of the objects in order, so lists of ids can be compared.
	 */
	private static List<Object> ids(List<DynamicObject> objs) {
		return Arrays.asList(objs.stream().map(DynamicObject::getPkValue).toArray());
	}

	@Test
	public void periodDatesFollowTheDeadlineAndMayNotOverlap() {
		FormView view = Host.open("tdm_tdzzsxm", 14601L, new HashMap<>());
		// Under the monthly deadline, an end date must be the last day of a month, so 29 June is
		// refused.
		view.getModel().setValue("expirationend", Store.toDate("2025-06-29"), 0);
		assertTrue(logged("error: 有效期止仅能设置为自然月最后一天。"));
		view.getModel().createNewEntryRow("prepaymentinfo");
		view.getModel().setValue("buildingtype", 14001L, 1);
		// Row 1 takes the same building type as row 0 and starts 1 June, inside the period of row
		// 0, so the overlap is refused.
		view.getModel().setValue("expirationstart", Store.toDate("2025-06-01"), 1);
		assertTrue(logged("error: 相同税务业态的预征率有效期存在交叉，请修改数据。"));
		// Another building type may overlap.
		Host.log().clear();
		view.getModel().setValue("buildingtype", 14003L, 1);
		view.getModel().setValue("expirationstart", Store.toDate("2025-05-01"), 1);
		assertTrue(Host.log().stream().noneMatch(l -> l.startsWith("error:")));
		// Under the season deadline, an end date must close a quarter: 31 May is refused and 30
		// June passes.
		view.getModel().setValue("paymentdeadline", "season");
		view.getModel().setValue("yxqz", Store.toDate("2025-05-31"), 0);
		assertTrue(logged("error: 有效期止仅能设置为自然季最后一天。"));
		view.getModel().setValue("yxqz", Store.toDate("2025-06-30"), 0);
		// A start of 1 July after the end of 30 June is refused.
		view.getModel().setValue("yxqq", Store.toDate("2025-07-01"), 0);
		assertTrue(logged("error: 不得早于有效期起。"));
	}

	@Test
	public void roomsFromBookByHandAndByRule() {
		FormView view = Host.open("tdm_tdzzsxm", 14601L, new HashMap<>());
		// Row 1 holds a room fully declared in this project, so its deletion is refused and three
		// rows remain.
		view.getModel().deleteEntryRow("entryentity", 1);
		assertTrue(logged("error: 选择的数据中包含已在本项目进行完整申报的房间，无法删除。"));
		assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
		// csfa asks for confirmation and then opens a plan chooser; returning plan 14301 and
		// closing the chooser leaves the plan's two rooms in the grid.
		view.click("csfa");
		Host.answer(true);
		Host.current().returnDataToParent(14301);
		Host.current().close();
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
		assertEquals("other_house", view.getModel().getValue("swyt", 0));
		assertEquals("no", view.getModel().getValue("sftdyt", 1));
		// sgxz opens a room list offering only rooms 13803 and 13806; OK adds the selected room as
		// row 2 with source "sgcj".
		view.click("sgxz");
		FormView rooms = Host.current();
		assertEquals(Arrays.asList(13803L, 13806L), ids(((ListView) rooms).rows()));
		((ListView) rooms).select(Arrays.asList(13806L));
		rooms.click("btnok");
		assertEquals(13806L, Seed.pk(view.getModel(), "roombasedata", 2));
		assertEquals("sgcj", view.getModel().getValue("fjly", 2));
		// gxswyt sets tax states by rule; rows whose rule gives no state or several states are
		// reported together in one confirm dialog.
		view.click("gxswyt");
		assertEquals("common_house", view.getModel().getValue("swyt", 0));
		assertTrue(logged("confirm[]: 错误提示 | [1-105]税务业态判断为空。\n[1-102]税务业态判断为多个值，系统赋值为空。\n请手工编辑税务业态。"));
		((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{0, 1});
		// gxfjxx updates the selected rooms: row 0 gets unit price 11764.71, and row 1 fails for
		// lacking actual income info.
		view.click("gxfjxx");
		assertEquals(0, new BigDecimal("11764.71").compareTo((BigDecimal) view.getModel().getValue("dj", 0)));
		assertTrue(logged("confirm[]: 错误提示 | [1-102]房间未维护实际版《房间收入信息》，更新失败。"));
	}

	@Test
	public void stateSetByRuleOrBatchEditRecomputesTheSpecificStateFlag() {
		FormView view = Host.open("tdm_tdzzsxm", 14601L, new HashMap<>());
		// A held room of the shop sale state has one state by rule: the uncalculated row takes it.
		view.getModel().setValue("kszc", "ks", 1);
		((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{1});
		view.click("gxswyt");
		assertEquals("other_house", view.getModel().getValue("swyt", 1));
		assertEquals("yes", view.getModel().getValue("sftdyt", 1));
		assertTrue(logged("enable: tdm_tdzzsxm row 1 [sftdyt] false"));
		// The batch edit of the state sets the flag the same way, and back.
		Host.log().clear();
		// A batch edit of swyt to "un_calc_state" sets the flag back to "no" and unlocks it;
		// "common_house" sets it to "yes" again.
		view.click("plbj");
		Host.current().getModel().setValue("editfields", "swyt");
		Host.current().getModel().setValue("swyt", "un_calc_state");
		Host.current().click("btnok");
		assertEquals("no", view.getModel().getValue("sftdyt", 1));
		assertTrue(logged("enable: tdm_tdzzsxm row 1 [sftdyt] true"));
		view.click("plbj");
		Host.current().getModel().setValue("editfields", "swyt");
		Host.current().getModel().setValue("swyt", "common_house");
		Host.current().click("btnok");
		assertEquals("common_house", view.getModel().getValue("swyt", 1));
		assertEquals("yes", view.getModel().getValue("sftdyt", 1));
	}

	@Test
	public void saveRefusedForUnusableTaxOrgOrWithoutPrepayment() {
		FormView view = Host.open("tdm_tdzzsxm", 14601L, new HashMap<>());
		// Changing the tax org to 13300 clears the project, and the save is refused because that
		// tax org is unusable.
		view.getModel().setValue("taxorg", 13300L);
		assertNull(view.getModel().getValue("taxproject"));
		view.click("bar_save");
		assertTrue(logged("error: 当前税务组织未审核或不可用，无法执行当前操作。"));
		view.getModel().setValue("taxorg", 13100L);
		// With the only pre-payment row deleted, the save is refused and nothing is saved.
		view.getModel().deleteEntryRow("prepaymentinfo", 0);
		view.click("bar_save");
		assertTrue(logged("error: 请维护房产类型、预征率等信息。"));
		assertFalse(logged("saved: tdm_tdzzsxm 14601"));
	}

	@Test
	public void batchEditOffersFieldsByParamsAndReturnsTheValue() {
		FormView view = Host.open("tdm_tdzzsxm", 14601L, new HashMap<>());
		// Batch edit needs selected rooms first.
		view.click("plbj");
		assertTrue(logged("tip: 请先选择要编辑的房间。"));
		((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{0, 1});
		view.click("plbj");
		FormView dialog = Host.current();
		// With the seeded params, the swyt combo offers all four states.
		assertTrue(logged("combo: swyt [common_house, uncommon_house, other_house, un_calc_state]"));
		dialog.click("btnok");
		// OK with no field chosen is refused.
		assertTrue(logged("error: 批量编辑的字段不能为空。"));
		dialog.getModel().setValue("editfields", "sftdyt");
		dialog.getModel().setValue("sftdyt", "yes");
		dialog.click("btnok");
		// Only the "un_calc_state" room takes the specific-state flag.
		assertEquals("yes", view.getModel().getValue("sftdyt", 1));
		// Changing these two params narrows the offer to four editable fields, and swyt loses
		// "uncommon_house" and "un_calc_state".
		view.getModel().setValue("tdxsytsftscl", Boolean.FALSE);
		view.getModel().setValue("swqsytfl", "0");
		view.click("plbj");
		assertTrue(logged("combo: editfields [swyt, sbjd, xsyt, kszc]"));
		assertTrue(logged("combo: swyt [common_house, other_house]"));
		Host.current().getModel().setValue("editfields", "kszc");
		Host.current().getModel().setValue("kszc", "zc");
		Host.current().click("btnok");
		assertEquals("zc", view.getModel().getValue("kszc", 0));
		// Room 2 was not edited and keeps "ks".
		assertEquals("ks", view.getModel().getValue("kszc", 2));
	}

	@Test
	public void ruleBoundsAreExclusiveBelowAndInclusiveAbove() {
		// Rules are loaded for org 13100 and project 13700; getSaleStateByRuleConfig returns the
		// states of the rules whose bounds match the given values.
		RuleConfigService service = new RuleConfigService();
		List<RulesDto> rules = service.loadRuleConfig(service.queryOneFitRuleByProject(13100L, 13700L));
		BigDecimal zero = BigDecimal.ZERO;
		// An area of 144 gives "common_house" and 144.01 gives "uncommon_house": the upper bound
		// is inclusive and the next range's lower bound exclusive.
		assertEquals(Arrays.asList("common_house"), service.getSaleStateByRuleConfig(13901L, "ks", null, rules, new BigDecimal("144"), zero, zero, zero));
		assertEquals(Arrays.asList("uncommon_house"), service.getSaleStateByRuleConfig(13901L, "ks", null, rules, new BigDecimal("144.01"), zero, zero, zero));
		// A rule with only a January sign-date window: both ends of January match and 1 February
		// does not.
		RulesDto dated = new RulesDto();
		dated.setTaxState("other_house");
		dated.setSignDateFrom(Store.toDate("2025-01-01"));
		dated.setSignDateTo(Store.toDate("2025-01-31"));
		List<RulesDto> one = Arrays.asList(dated);
		assertEquals(1, service.getSaleStateByRuleConfig(null, "", Store.toDate("2025-01-01"), one, zero, zero, zero, zero).size());
		assertEquals(1, service.getSaleStateByRuleConfig(null, "", Store.toDate("2025-01-31"), one, zero, zero, zero, zero).size());
		assertEquals(0, service.getSaleStateByRuleConfig(null, "", Store.toDate("2025-02-01"), one, zero, zero, zero, zero).size());
		// Org 13200 has no fitting rule, which gives null.
		assertNull(service.queryOneFitRuleByProject(13200L, 13700L));
	}
}
