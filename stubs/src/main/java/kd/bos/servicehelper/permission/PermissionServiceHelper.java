// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.permission;

import kd.bos.host.Perm;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(Perm.orgs(userId));
    }
}
