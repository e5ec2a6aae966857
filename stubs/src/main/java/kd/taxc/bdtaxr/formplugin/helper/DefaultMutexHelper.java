// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.formplugin.helper;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.Locks;

/** Record locks for editing, in the host's lock table: the lock id goes into the view's page cache as id_lock. */
public class DefaultMutexHelper {
    public static synchronized boolean requireLock(String pk, String entityId, IFormView view) {
        if (Locks.get(entityId, pk) != null) {
            Host.log("lock: " + entityId + " " + pk + " held already");
            return false;
        }
        Locks.put(entityId, pk, Collections.singletonMap("userid", RequestContext.get().getUserId()));
        view.getPageCache().put("id_lock", pk);
        Host.log("lock: " + entityId + " " + pk);
        return true;
    }

    public static synchronized void releaseLock(String pk, String entityId) {
        if (Locks.get(entityId, pk) != null) {
            Locks.remove(entityId, pk);
            Host.log("unlock: " + entityId + " " + pk);
        }
    }
}
