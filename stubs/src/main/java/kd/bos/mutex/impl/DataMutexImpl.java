// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Locks;

public class DataMutexImpl {
    /** The lock record (userid, dataobjid, entitykey, opkey, groupid), or null when unlocked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = Locks.get(entityKey, dataObjId);
        return info == null ? null : new HashMap<>(info);
    }
}
