// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.host.Host;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {
    /** The orgs on which the user holds the permission item of the entity. */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityId, String permItemId, Long userId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
    }

    /** Lets the holders of the permission item on the entity download the temporary file. */
    public static void putTempFilePermissionCache(String url, String appId, String entityNum, String permItemId) {
        Host.log("tempfile permission: " + entityNum + " " + permItemId + " " + url);
    }
}
