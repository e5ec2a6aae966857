// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Locks;
import kd.bos.host.Store;

/** Data locks for editing: one holder per entity and data id; the holder may take it again. */
public class MutexHelper {
    public static boolean require(String entityKey, Object dataId, String operationKey, boolean isStrict, StringBuilder lockedUserName) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        Map<String, String> info = Locks.get(entityKey, dataId);
        if (info != null && !userId.equals(info.get("userid"))) {
            DynamicObject user = Store.load("bos_user", info.get("userid"));
            lockedUserName.append(user == null ? info.get("userid") : user.getString("name"));
            Host.log("lock: " + entityKey + " " + dataId + " held by " + info.get("userid"));
            return false;
        }
        info = new HashMap<>();
        info.put("userid", userId);
        info.put("dataobjid", String.valueOf(dataId));
        info.put("entitykey", entityKey);
        info.put("opkey", operationKey);
        info.put("groupid", "default_netctrl");
        Locks.put(entityKey, dataId, info);
        Host.log("lock: " + entityKey + " " + dataId + " by " + userId);
        return true;
    }

    public static boolean release(String entityKey, String operationKey, Object dataId) {
        boolean held = Locks.get(entityKey, dataId) != null;
        Locks.remove(entityKey, dataId);
        if (held) {
            Host.log("unlock: " + entityKey + " " + dataId);
        }
        return held;
    }
}
