/*
 * Saves two new special-group forms and reads back the stored payssonresignmonth. With no leave
 * date, the save replaces the entered month with a single space; with a leave date, the entered
 * month 202603 is kept.
 */
package kd.taxc.tdm.formplugin.specialgroup;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class SpecialGroupSaveOpPluginTest {
	@Test
	public void saveClearsResignMonthOnlyWithoutLeaveDate() {
		Seed.load();
		Host.login(1L, 100L);
		FormView view = Host.open("tdm_special_group", null, new HashMap<>());
		view.getModel().setValue("payssonresignmonth", "202601");
		view.click("bar_save");
		// The cleared value is a single space, not an empty string.
		assertEquals(" ", Store.load("tdm_special_group", view.getModel().getDataEntity().getPkValue()).getString("payssonresignmonth"));
		view = Host.open("tdm_special_group", null, new HashMap<>());
		view.getModel().setValue("leavedate", Store.toDate("2026-03-31"));
		view.getModel().setValue("payssonresignmonth", "202603");
		view.click("bar_save");
		assertEquals("202603", Store.load("tdm_special_group", view.getModel().getDataEntity().getPkValue()).getString("payssonresignmonth"));
	}
}
