// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.List;

import kd.bos.host.Perm;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Permission checks, answered from the user's permitted orgs and permission items. */
public class PermDataServiceHelper {
    /** The org ids on which the user holds the permission item; all orgs when the user has them all. View type "40" (the tax org view): only tax orgs. */
    public static TaxResult<List<Long>> getAllPermOrgs(Long userId, String appId, String entityId, String permItemId, String viewType) {
        return new TaxResult<>("40".equals(viewType) ? Perm.taxOrgs(userId, permItemId) : Perm.orgsWithItem(userId, permItemId, null));
    }

    public static TaxResult<Boolean> checkPermission(Long userId, Long orgId, String appId, String entityId, String permItemId) {
        return new TaxResult<>(Perm.hasItemOnOrg(userId, orgId, permItemId));
    }
}
