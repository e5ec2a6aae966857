package kd.taxc.tdm.common.helper;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/**
 * 许可校验
 */
public class LicenseCheckServiceHelper {

	/**
	 * true: the org has no active licence of the app; the message is shown on the view when there is one.
	 */
	public static boolean check(Long orgId, IFormView view, String app) {
		TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(orgId, app);
		boolean notAuthorize = Boolean.TRUE.equals(result.getData());
		if (notAuthorize && view != null) {
			view.showTipNotification(result.getMessage());
		}
		return notAuthorize;
	}

	public static String getMessage(Long orgId, String app) {
		return TaxcLicenseCheckDataServiceHelper.check(orgId, app).getMessage();
	}
}
