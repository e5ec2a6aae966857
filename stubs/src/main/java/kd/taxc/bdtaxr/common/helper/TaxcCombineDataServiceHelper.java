// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Perm;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

public class TaxcCombineDataServiceHelper {
    /** The tax orgs on which the user holds the permission item. */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String appId, String entityId, String permItemId) {
        return new TaxResult<>(Perm.taxOrgs(userId, permItemId));
    }

    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String appId, String entityId, String permItemId, String viewType) {
        return queryOrgIdByViewWithPerm(userId, appId, entityId, permItemId);
    }

    /** The taxpayer tax orgs (bastax_taxorg) on which the user holds the permission item. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, String appId, String entityId, String permItemId, String taxationSys) {
        List<Long> orgs = new ArrayList<>();
        for (Long orgId : Perm.taxOrgs(userId, permItemId)) {
            if (TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgIdAndIsTaxpayer(orgId).getData()) {
                orgs.add(orgId);
            }
        }
        return new TaxResult<>(orgs);
    }

    /** The taxpayer tax orgs the user may reach. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId) {
        return queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId, null, null, null, null);
    }
}
