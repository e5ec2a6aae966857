// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.taxorg;

public class TaxNameUtil {
    /** The app under which the operation log files an app's operations: the app itself. */
    public static String getTaxName(String appId) {
        return appId == null ? "" : appId;
    }
}
