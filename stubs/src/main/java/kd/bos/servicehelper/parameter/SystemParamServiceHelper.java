// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** App parameters: bos_app_param records {app, org, key, value}; a record without org holds for every org. */
public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        Object common = null;
        for (DynamicObject p : Store.find("bos_app_param", new QFilter[]{new QFilter("app", "=", param.getAppId()), new QFilter("key", "=", key)})) {
            if (p.getDynamicObject("org") == null) {
                common = p.get("value");
            } else if (param.getOrgId() != null && p.getLong("org") == param.getOrgId()) {
                return p.get("value");
            }
        }
        return common;
    }
}
