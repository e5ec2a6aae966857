// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.flow;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Host;

/** The integration platform's service flows: no source system is connected here, so every start is refused. */
public class ServiceFlowRunner {
    public static Map<String, Object> start(String flowNumber, Map<String, Object> params) {
        Host.log("flow: " + flowNumber + " " + new java.util.TreeMap<>(params));
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", false);
        result.put("message", "integration flow " + flowNumber + " is not configured");
        return result;
    }
}
