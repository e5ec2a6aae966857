/*
 * Drives the asset tax card form against the data-i11.json seed. Each test opens a card view, sets
 * fields or invokes operations, then checks model values, selector offerings and the lines
 * collected in Host.log(). setUp seeds the store and logs in before every test. newCard and value
 * are the shared helpers: one opens a new card for an org, the other reads a field as a plain
 * value.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class AssetCardPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i11.json");
		Host.login(1100L, 1101L);
	}

	/**
	 * Opens a new card (null pk) with the org as the SELECT_ORG_ID custom parameter; every caller
	 * here passes a Long.
	 */
	private static FormView newCard(Object org) {
		return Host.open("tdm_asset_taxc_card", null, Collections.singletonMap("SELECT_ORG_ID", org));
	}

	/**
	 * A reference field comes back as a DynamicObject and is reduced to its primary key through
	 * Store.pk, so assertions can compare plain ids; any other value, such as the BigDecimal of
	 * taxbase, is returned as it is.
	 */
	private static Object value(FormView view, String field) {
		Object v = view.getModel().getValue(field);
		return v instanceof DynamicObject ? Store.pk(v) : v;
	}

	@Test
	public void newCardTakesOrgsSelectorsAndValuesFromAssetDataAndLastCard() {
		FormView view = newCard(1101L);
		assertEquals(1102L, value(view, "taxorg"));
		// A row of -1 opens the selector of a header field rather than an entry row, and the call
		// returns the rows the selector offers.
		assertEquals(1, view.f7("taxorg", -1).size());
		assertEquals(9, view.f7("assetdata", -1).size());
		// The tax-area selector offers nothing until a taxation system is set, and it logs the
		// error asking for one first.
		assertTrue(view.f7("taxarea", -1).isEmpty());
		assertTrue(Host.log().contains("error: 请先选择税收制度。"));
		view.getModel().setValue("taxationsys", 1131L);
		assertEquals(2, view.f7("taxarea", -1).size());
		// The period is set before the asset, so that the asset change can look up the November
		// depreciation record and the October card.
		view.getModel().setValue("accountingperiod", Store.toDate("2026-11-01"));
		view.getModel().setValue("assetdata", 1181L);
		// The depreciation record of November wins over the asset data; October's card had no value difference.
		assertEquals(0, new BigDecimal("126000").compareTo((BigDecimal) value(view, "taxbase")));
		assertEquals(0, new BigDecimal("6000").compareTo((BigDecimal) value(view, "taxresidualvalue")));
		// On an unsaved new card, calcdepreciation only shows the tip that the data must be saved
		// first.
		view.invokeOperation("calcdepreciation");
		assertTrue(Host.log().contains("tip: 请先保存数据。"));
		// A value difference on last month's card carries its tax base over.
		DynamicObject last = Store.load("tdm_asset_taxc_card", 1191L);
		last.set("booktaxdifferenttype", "0,");
		Store.save(last);
		// Setting asset 1182 first makes the second setting of 1181 a real change, which reruns
		// the fill from the updated card.
		view.getModel().setValue("assetdata", 1182L);
		view.getModel().setValue("assetdata", 1181L);
		assertEquals(0, new BigDecimal("120000").compareTo((BigDecimal) value(view, "taxbase")));
		// Clearing the accounting org also clears the asset, which depends on it.
		view.getModel().setValue("accountorg", null);
		assertEquals(null, value(view, "assetdata"));
	}

	@Test
	public void orgWithoutEntrustedTaxOrgIsToldSo() {
		// The lookup succeeds with no relation: nothing to pick, so the selector is refused with its error.
		FormView view = newCard(1103L);
		assertTrue(view.f7("taxorg", -1).isEmpty());
		assertTrue(Host.log().contains("error: 不存在委托的税务组织。"));
		assertTrue(Host.log().contains("f7: taxorg cancelled"));
		// A card opened without SELECT_ORG_ID has no accounting org, so the asset selector is
		// refused with the enter-accounting-org error.
		Host.open("tdm_asset_taxc_card", null, new HashMap<>()).f7("assetdata", -1);
		assertTrue(Host.log().contains("error: 请先录入核算组织。"));
	}

	@Test
	public void identificationOnTheFormCountsEachCardOnce() {
		// Opening stored card 1194 hides the identify button, but invoking the operation directly
		// still runs it and reports zero successes and one failure.
		FormView view = Host.open("tdm_asset_taxc_card", 1194L, new HashMap<>());
		assertTrue(Host.log().contains("visible: tdm_asset_taxc_card [identifygeneralpolicy] false"));
		view.invokeOperation("identifygeneralpolicy");
		assertTrue(Host.log().contains("result:  failed 一般政策识别完成：成功0条，失败1条。"));
		// Card 1192 goes through identify, policy, calc and confirm in that order; confirm leaves
		// status "2" on the model, and cancelpolicy resets the stored status to "0".
		view = Host.open("tdm_asset_taxc_card", 1192L, new HashMap<>());
		view.invokeOperation("identifygeneralpolicy");
		view.invokeOperation("policy");
		assertEquals("0", value(view, "booktaxdifferent"));
		// After the policy operation the model is not flagged as changed, so its writes are not
		// left as pending edits.
		assertFalse(view.getModel().getDataChanged());
		view.invokeOperation("calcdepreciation");
		view.invokeOperation("confirmdepreciation");
		assertEquals("2", value(view, "depreciationstatus"));
		view.invokeOperation("cancelpolicy");
		assertEquals("0", Store.load("tdm_asset_taxc_card", 1192L).getString("depreciationstatus"));
	}
}
