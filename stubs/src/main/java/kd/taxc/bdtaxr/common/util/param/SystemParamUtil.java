// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** App parameters: bos_app_param records {app, org, key, value}; a record without org holds for every org. */
public class SystemParamUtil {
    public static Object getAppParameter(String app, String key, Long orgId) {
        Object common = null;
        for (DynamicObject p : Store.find("bos_app_param", new QFilter[]{new QFilter("app", "=", app), new QFilter("key", "=", key)})) {
            if (p.getDynamicObject("org") == null) {
                common = p.get("value");
            } else if (orgId != null && p.getLong("org") == orgId) {
                return p.get("value");
            }
        }
        return common;
    }
}
