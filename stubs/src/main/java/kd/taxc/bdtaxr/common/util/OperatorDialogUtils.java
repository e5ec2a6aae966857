// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.util;

import kd.bos.host.Host;

/** The operation log. */
public class OperatorDialogUtils {
    public static void operateDialog(String app, String formId, String operateName, String operateDescription) {
        Host.log("oplog: " + app + " " + formId + " " + operateName + ": " + operateDescription);
    }
}
