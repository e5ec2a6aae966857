// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.log;

import kd.bos.host.Host;
import kd.bos.log.api.AppLogInfo;

/** The operation log: each entry is written to the host's log. */
public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        Host.log("applog: " + info.getBizObjID() + " " + info.getOpName() + " " + info.getOpDescription());
    }
}
