/*
 * Tests the fixed asset sync dialog, which starts one integration flow per sync type on OK and
 * caches the chosen depreuse per user and source form. sync opens it with or without a srcform
 * param and fills org 1101 and the 2026-11 period; flows collects the flow names from log lines
 * that start with "flow: ".
 */
package kd.taxc.tdm.formplugin.dataintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Before;
import org.junit.Test;

public class FaAssetDataSyncPluginTest {
	@Before
	public void setUp() {
		Seed.example("data-i11.json");
		Host.login(1100L, 1101L);
	}

	private static FormView sync(String srcform) {
		FormView view = Host.open("tdm_fa_asset_sync", null, srcform == null ? new HashMap<>() : Collections.singletonMap("srcform", srcform));
		view.getModel().setValue("org", new Object[]{1101L});
		view.getModel().setValue("period", Store.toDate("2026-11-01"));
		return view;
	}

	private static List<String> flows() {
		return Host.log().stream().filter(l -> l.startsWith("flow: ")).map(l -> l.split(" ")[1]).collect(Collectors.toList());
	}

	@Test
	public void flowsStartPerSyncTypeInOrderWithTheCachedDepreuse() {
		FormView view = sync("tdm_asset_data");
		// Opened from the asset data form, the combo offers 1211 and 1212; 1212 is cached under a
		// key of user 1100 and the source form, and the next open restores it.
		assertTrue(Host.log().contains("combo: depreuse [1211, 1212]"));
		view.getModel().setValue("depreuse", "1212");
		view.click("btnok");
		assertTrue(Host.log().contains("cache: default_tdm_sync_data_cache_region depreuse_1100_tdm_asset_data = 1212"));
		// The flow is not configured, so its start fails with an error, yet its flow line is still
		// logged.
		assertTrue(Host.log().contains("error: 同步流程tdm_fa_assetdata_sync启动失败：integration flow tdm_fa_assetdata_sync is not configured"));
		assertEquals("1212", sync("tdm_asset_data").getModel().getValue("depreuse"));
		sync(null).click("btnok");
		// Without srcform both flows start, asset data before depreciation, after the one from the
		// first OK.
		assertEquals(java.util.Arrays.asList("tdm_fa_assetdata_sync", "tdm_fa_assetdata_sync", "tdm_fa_depreciation_sync"), flows());
		Host.login(1109L, 1101L);
		sync(null).click("btnok");
		// User 1109 starts no flow, so the count stays at 3.
		assertEquals(3, flows().size());
	}
}
