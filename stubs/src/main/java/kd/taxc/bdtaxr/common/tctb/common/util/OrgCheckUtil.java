// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/** Default and checks of the tax org a form works on. */
public class OrgCheckUtil {
    /** The current org when it is one of the tax orgs, else the org itself when it is one, else the first of them; null when none. */
    public static Long setDefaultOrg(Long currentOrgId, Long orgId, List<Long> taxOrgIds) {
        if (taxOrgIds == null || taxOrgIds.isEmpty()) {
            return null;
        }
        if (currentOrgId != null && taxOrgIds.contains(currentOrgId)) {
            return currentOrgId;
        }
        return taxOrgIds.contains(orgId) ? orgId : taxOrgIds.get(0);
    }

    /** True, with a tip on the view, when the org is no usable tax org. */
    public static boolean check(IFormView view, String orgId, String appId, String permItemId) {
        if (TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgId)).isSuccess()) {
            return false;
        }
        if (view != null) {
            view.showTipNotification(ResManager.loadKDString("当前组织未审核或不可用，请先维护纳税主体信息。", "OrgCheckUtil_0", "taxc-bdtaxr-common"));
        }
        return true;
    }
}
