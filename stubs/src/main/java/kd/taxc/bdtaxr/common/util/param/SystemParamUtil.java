// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** App parameters, read as the platform's SystemParamServiceHelper reads them. */
public class SystemParamUtil {
    public static Object getAppParameter(String app, String key, Long orgId) {
        AppParam param = new AppParam();
        param.setAppId(app);
        param.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(param, key);
    }
}
