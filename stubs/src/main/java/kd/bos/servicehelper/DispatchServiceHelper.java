// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;

/** Calls a service of another application: none is deployed beside this one here. */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Host.log("service: " + cloudId + "/" + appId + " " + serviceName + "." + methodName + " " + Arrays.deepToString(params));
        throw new KDBizException("service " + serviceName + "." + methodName + " of " + cloudId + "/" + appId + " is not configured");
    }
}
