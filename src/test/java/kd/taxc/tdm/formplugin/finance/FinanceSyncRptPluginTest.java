/*
 * Follows the sync dialog of finance reports on the data-i12.json seed. Its model and template
 * combos are filled from the seed. OK sends one integration flow call with report type, period,
 * template, org list and model, and logs the failure in the application log and as an error. It
 * also checks the call made with no template and that a disabled OK button does nothing.
 */
package kd.taxc.tdm.formplugin.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class FinanceSyncRptPluginTest {
	@Test
	public void combosAndSyncErrorWithItsLog() {
		Seed.example("data-i12.json");
		Host.login(1201L, 1201L);
		FormView view = Host.open("tdm_finance_sync", null, new HashMap<>(), true, Host.list("tdm_finance_main", new HashMap<>()));
		// Template items are offered only after a model is chosen, each showing its number and
		// name joined by an underscore.
		assertEquals("MX01", ((ComboEdit) view.getControl("models")).getComboItems().get(0).getValue());
		view.getModel().setValue("models", "MX01");
		assertEquals("T01_合并利润表", ((ComboEdit) view.getControl("tmpls")).getComboItems().get(0).getCaption().toString());
		// Templates hold a multi-select value, written wrapped in commas.
		view.getModel().setValue("tmpls", ",T01,");
		view.getModel().setValue("period", Store.toDate("2026-01-15"));
		view.click("btnok");
		// The period sent is the first day of the chosen month: 15 January becomes 2026-01-01.
		assertTrue(Host.log().contains("service: isc/iscb IscFlowService.execute [KDflow_BcmRptDataSync(IERP-IERP), [{reportType=lrb, period=2026-01-01, tmpl=T01, orgList=[{number=FIN01, id=1201}], model=MX01}]]"));
		assertTrue(Host.log().contains("applog: tdm_finance_main 同步报表 同步失败"));
		assertTrue(Host.log().stream().anyMatch(l -> l.startsWith("error: 同步失败：") && l.contains("not configured")));
		// The template a model change cleared (the platform leaves it null): the sync is sent without a template.
		view.getModel().getDataEntity().getValues().put("tmpls", null);
		view.click("btnok");
		assertTrue(Host.log().contains("service: isc/iscb IscFlowService.execute [KDflow_BcmRptDataSync(IERP-IERP), [{reportType=lrb, period=2026-01-01, tmpl=, orgList=[{number=FIN01, id=1201}], model=MX01}]]"));
		view.setEnable(false, "btnok"); // as a successful sync leaves it
		view.click("btnok");
		// A click on a disabled button is only logged, so this is the last log line.
		assertEquals("click: btnok disabled", Host.log().get(Host.log().size() - 1));
	}
}
