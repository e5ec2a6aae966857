// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Perm;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** Whether the user holds the permission item (the seed's permitems; the app and form are not told apart here). */
    public static boolean checkPermission(Long userId, String appId, String formId, String permItemId) {
        return Perm.hasItem(userId, permItemId);
    }

    /** Whether the user holds the permission item on the form (the seed's permitems). */
    public static Boolean hasSpecificPerm(long userId, String appId, String formId, String permItemId) {
        return Perm.hasItem(userId, permItemId);
    }

    /** The orgs the user may reach; a user with all orgs gets every org, with hasAllOrgPerm() true. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgs = Perm.orgs(userId);
        return orgs != null ? new HasPermOrgResult(orgs) : new HasPermOrgResult(Perm.orgsWithItem(userId, null, null), true);
    }

    /** The orgs on which the user holds the permission item: none without the item. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        return Perm.hasItem(userId, permItemId) ? new HasPermOrgResult(Perm.orgs(userId)) : new HasPermOrgResult(new ArrayList<>());
    }

    /** 1 when the user holds the permission item on the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityId, String permItemId) {
        return Perm.hasItemOnOrg(userId, orgId, permItemId) ? 1 : 0;
    }
}
