// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Perm;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Permission checks, answered from the user's permitted orgs and permission items. */
public class PermDataServiceHelper {
    /** The org ids on which the user holds the permission item; all orgs when the user has them all. */
    public static TaxResult<List<Long>> getAllPermOrgs(Long userId, String appId, String entityId, String permItemId, String viewType) {
        List<Long> orgs = new ArrayList<>();
        if (Perm.hasItem(userId, permItemId)) {
            List<Long> permOrgs = Perm.orgs(userId);
            for (DynamicObject org : Store.find("bos_org", null)) {
                if (permOrgs == null || permOrgs.contains(Store.pk(org))) {
                    orgs.add(Store.pk(org));
                }
            }
        }
        return new TaxResult<>(orgs);
    }

    public static TaxResult<Boolean> checkPermission(Long userId, Long orgId, String appId, String entityId, String permItemId) {
        List<Long> orgs = Perm.orgs(userId);
        return new TaxResult<>((orgs == null || orgs.contains(orgId)) && Perm.hasItem(userId, permItemId));
    }
}
