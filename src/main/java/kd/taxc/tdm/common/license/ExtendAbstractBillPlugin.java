/*
 * Base bill plugin that checks, before the form opens, whether the current org holds the licence
 * of the app from getLicenseApp, and cancels opening with the licence message when it does not.
 * Subclasses override getLicenseApp to check another app.
 */
package kd.taxc.tdm.common.license;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;

/**
 * 单据插件基类：税务云许可未启用时不打开单据
 */
public class ExtendAbstractBillPlugin extends AbstractBillPlugIn {

	protected String getLicenseApp() {
		return "tcret";
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		long orgId = RequestContext.get().getOrgId();
		if (LicenseCheckServiceHelper.check(orgId, null, getLicenseApp())) {
			e.setCancel(true);
			e.setCancelMessage(LicenseCheckServiceHelper.getMessage(orgId, getLicenseApp()));
		}
	}
}
