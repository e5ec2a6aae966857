/*
 * Exercises the tax asset card list of accounting org 1101 through policy identification, policy
 * confirmation, depreciation calculation and depreciation confirmation, plus job mode for more
 * than a hundred cards, last-period rounding and the autonew generator. run selects cards and
 * applies one operation; results are read from the host log and from cards reloaded from the
 * store. The steps must come in order: identify, confirm by policy, calculate, then confirm
 * depreciation; a skipped step gives a result detail for that asset.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class AssetCardListPluginTest {
	private ListView list;

	@Before
	public void setUp() {
		Seed.example("data-i11.json");
		Host.login(1100L, 1101L);
		// The accountorg.name param 1101 is the org id the generator and the new button later
		// receive.
		list = Host.list("tdm_asset_taxc_card", Collections.singletonMap("accountorg.name", "1101"));
	}

	/**
	 * Reloads from the store, so each check sees what the last operation saved.
	 */
	private static DynamicObject card(long id) {
		return Store.load("tdm_asset_taxc_card", id);
	}

	private void run(String op, Object... pks) {
		list.select(Arrays.asList(pks));
		list.operate(op);
	}

	@Test
	public void identifiesConfirmsCalculatesAndConfirmsInline() {
		run("identifygeneralpolicy", 1192L, 1193L);
		assertTrue(Host.log().contains("success: 一般政策识别完成：成功2条，失败0条。"));
		// General identification gives card 1193 36 periods, shown as 3年.
		assertEquals(36, card(1193).getInt("taxamortizationperiods"));
		assertEquals("3年", card(1193).getString("zjtxsd"));
		run("policy", 1192L, 1193L);
		// Policy confirmation marks 1192 as having no book-tax difference and 1193 as having
		// difference type 1.
		assertEquals("0", card(1192).getString("booktaxdifferent"));
		assertEquals(",1,", card(1193).getString("booktaxdifferenttype"));
		run("calcdepreciation", 1192L, 1193L);
		run("confirmdepreciation", 1192L, 1193L);
		// A001 goes on from October's confirmed card; A002 (started 2025-06) from its start: 17 months of 250.
		assertEquals(0, new BigDecimal("10000").compareTo(card(1192).getBigDecimal("taxaccumulateddepamount")));
		assertEquals(110, card(1192).getInt("taxsurplusdepperiods"));
		// 17 × 250 = 4250 accumulated; this year's 2750 is 11 × 250, January through November
		// 2026, and status 2 follows confirmation.
		assertEquals(0, new BigDecimal("4250").compareTo(card(1193).getBigDecimal("taxaccumulateddepamount")));
		assertEquals(0, new BigDecimal("2750").compareTo(card(1193).getBigDecimal("taxthisyeardepamount")));
		assertEquals("2", card(1193).getString("depreciationstatus"));
		run("cancelpolicy", 1193L);
		// Cancelling the policy clears the difference flag and resets depreciated periods and
		// status to 0.
		assertEquals("", card(1193).getString("booktaxdifferent"));
		assertEquals(0, card(1193).getInt("taxdepreciatedperiods"));
		assertEquals("0", card(1193).getString("depreciationstatus"));
	}

	@Test
	public void refusesMixedPeriodsAndUnconfirmedSteps() {
		// 1192 and 1194 lie in different periods, so the whole calculation is refused.
		run("calcdepreciation", 1192L, 1194L);
		assertTrue(Host.log().contains("error: 只能选择相同会计期间的数据计算折旧，请重新选择。"));
		run("calcdepreciation", 1192L);
		assertTrue(Host.log().contains("result detail: 资产“A001”：请先按政策确认。"));
		run("confirmdepreciation", 1192L);
		assertTrue(Host.log().contains("result detail: 资产“A001”：请先计算折旧。"));
		// Acceleration: the general book's card fails; machines of the accelerated book get a one-off period up to the limit.
		DynamicObject quick = card(1194);
		quick.set("assetclass", "机器设备");
		quick.set("taxbase", 6000000);
		Store.save(quick);
		run("identifyaccelerationpolicy", 1192L, 1194L);
		assertTrue(Host.log().contains("result detail: 资产“A001”：税务账簿不是加速折旧账簿。"));
		// Base 6000000 is over the 5000000 limit; lowered to 3000, the card passes and gets one
		// period as a one-off deduction.
		assertTrue(Host.log().contains("result detail: 资产“A009”：税务原值超过加速折旧限额5000000。"));
		quick.set("taxbase", 3000);
		Store.save(quick);
		run("identifyaccelerationpolicy", 1194L);
		assertEquals(1, card(1194).getInt("taxamortizationperiods"));
		assertEquals("一次性扣除", card(1194).getDynamicObject("taxdepreciation").getString("name"));
	}

	@Test
	public void moreThanHundredCardsRunAsJobs() {
		List<Object> ids = new ArrayList<>();
		// 101 copies of 1193 with the id cleared, so each save assigns a new key; 101 is one more
		// than the hundred that keeps an operation out of job mode.
		for (int i = 0; i < 101; i++) {
			DynamicObject copy = Store.load("tdm_asset_taxc_card", 1193L);
			copy.getValues().put("id", null);
			Store.save(copy);
			ids.add(copy.getPkValue());
		}
		run("identifygeneralpolicy", ids.toArray());
		assertTrue(Host.log().contains("success: 一般政策识别完成：成功101条，失败0条。"));
		assertTrue(Host.log().stream().anyMatch(l -> l.startsWith("job: 资产税务卡片一般政策识别任务进度")));
		run("policy", ids.toArray());
		run("calcdepreciation", ids.toArray());
		assertTrue(Host.log().contains("success: 计算折旧完成：成功101条，失败0条。"));
		run("confirmdepreciation", ids.toArray());
		assertTrue(Host.log().contains("success: 确认折旧完成：成功101条，失败0条。"));
		// Three job lines are logged in all across the four operations.
		assertEquals(3, Host.log().stream().filter(l -> l.startsWith("job: ")).count());
		assertEquals("2", card((Long) ids.get(100)).getString("depreciationstatus"));
	}

	@Test
	public void lastPeriodTakesTheRoundingRest() {
		// Card 1191 acts as the previous month of 1192: 2 of 3 periods done and 666.66 accumulated
		// on base 1000. The last period takes the rest, 1000 − 666.66 = 333.34 rather than 1000 /
		// 3 = 333.33, leaving 0 periods.
		DynamicObject last = card(1191);
		last.set("taxbase", 1000);
		last.set("taxamortizationperiods", 3);
		last.set("taxdepreciatedperiods", 2);
		last.set("taxaccumulateddepamount", new BigDecimal("666.66"));
		Store.save(last);
		DynamicObject now = card(1192);
		now.set("taxbase", 1000);
		now.set("taxresidualvalue", 0);
		now.set("taxamortizationperiods", 3);
		now.set("booktaxdifferent", "1");
		Store.save(now);
		run("calcdepreciation", 1192L);
		assertEquals(0, new BigDecimal("333.34").compareTo(card(1192).getBigDecimal("taxcurrentdepamount")));
		assertEquals(0, card(1192).getInt("taxsurplusdepperiods"));
		// Fully depreciated: a later month adds nothing.
		run("confirmdepreciation", 1192L);
		DynamicObject next = Store.load("tdm_asset_taxc_card", 1192L);
		// The copy moved to 2026-12 with its status reset calculates 0, since nothing is left to
		// depreciate.
		next.getValues().put("id", null);
		next.set("accountingperiod", "2026-12-01");
		next.set("depreciationstatus", "0");
		Store.save(next);
		run("calcdepreciation", next.getPkValue());
		assertEquals(0, BigDecimal.ZERO.compareTo(card((Long) next.getPkValue()).getBigDecimal("taxcurrentdepamount")));
	}

	@Test
	public void autonewGeneratesCardsByJobAndReportsToTheList() {
		run("autonew");
		FormView generator = Host.current();
		// The generator gets org id 1101 from the list's param.
		assertEquals("1101", generator.getFormShowParameter().getCustomParam("orgid"));
		generator.getModel().setValue("startdate", Store.toDate("2026-10-01"));
		generator.getModel().setValue("enddate", Store.toDate("2026-11-15"));
		generator.click("btnok");
		// October 1 to November 15 generates 14 cards; asset 1183 gets two, one for each month.
		assertTrue(Host.log().contains("success: 自动生成完成：生成14张卡片，失败0条。"));
		// November's cards of the new ones carry October's generated card as their last month.
		List<DynamicObject> cards = Store.find("tdm_asset_taxc_card", new QFilter[]{new QFilter("assetdata", "=", 1183L)});
		assertEquals(2, cards.size());
		// Run again: nothing twice; a month before any asset started fails for the org.
		run("autonew");
		generator = Host.current();
		generator.getModel().setValue("startdate", Store.toDate("2026-10-01"));
		generator.getModel().setValue("enddate", Store.toDate("2026-11-01"));
		generator.click("btnok");
		assertTrue(Host.log().contains("success: 自动生成完成：生成0张卡片，失败0条。"));
		run("autonew");
		generator = Host.current();
		generator.getModel().setValue("startdate", Store.toDate("2019-12-01"));
		generator.getModel().setValue("enddate", Store.toDate("2019-12-01"));
		generator.click("btnok");
		// Rerunning over the same months generates 0, and a 2019 month gives the org a detail
		// because no asset data is available then.
		assertTrue(Host.log().contains("result detail: 组织“East accounting org”期间2019-12-01：没有可用的资产数据。"));
		// A search on one org makes it the generator's org.
		list.search("accountorg.id", new ArrayList<>(Arrays.asList(1103L)));
		run("autonew");
		assertEquals("1103", Host.current().getFormShowParameter().getCustomParam("orgid"));
	}

	@Test
	public void eachListKeepsItsOwnOrg() {
		// Another session's list of the same cards, filtered by another org at the same time.
		ListView other = Host.list("tdm_asset_taxc_card", Collections.singletonMap("accountorg.name", "1103"));
		other.search("accountorg.id", new ArrayList<>(Arrays.asList(1103L)));
		list.click("tblnew");
		assertEquals("1101", list.getFormShowParameter().getCustomParam("accountorg"));
		run("autonew");
		assertEquals("1101", Host.current().getFormShowParameter().getCustomParam("orgid"));
	}
}
