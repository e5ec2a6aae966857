// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** Org duties from the seed data: a bos_org record's "duties" lists its duty numbers (absent = every duty). */
public class OrgUnitServiceHelper {
    /** The root of the org structure. */
    public static long getRootOrgId() {
        return 100000L;
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> out = new ArrayList<>();
        for (Long id : orgIds) {
            DynamicObject org = Store.load("bos_org", id);
            Object duties = org == null ? null : org.get("duties");
            if (org != null && (duties == null || String.valueOf(duties).contains(duty))) {
                out.add(id);
            }
        }
        return out;
    }
}
