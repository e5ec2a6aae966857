// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.bos.host.Perm;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCombineDataServiceHelper {
    /** The tax orgs on which the user holds the permission item. */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String appId, String entityId, String permItemId) {
        return new TaxResult<>(Perm.taxOrgs(userId, permItemId));
    }

    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String appId, String entityId, String permItemId, String viewType) {
        return queryOrgIdByViewWithPerm(userId, appId, entityId, permItemId);
    }
}
