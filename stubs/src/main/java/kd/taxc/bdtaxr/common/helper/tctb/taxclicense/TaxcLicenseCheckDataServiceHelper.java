// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.taxc.bdtaxr.common.dto.TaxResult;

/** The licence service: no licence can be had here, so every org is refused for every app. */
public class TaxcLicenseCheckDataServiceHelper {
    /** data true = not licensed. */
    public static TaxResult<Boolean> check(Long orgId, String app) {
        TaxResult<Boolean> result = new TaxResult<>(Boolean.TRUE);
        result.setMessage("The tax cloud licence of app " + app + " is not active for org " + orgId + ".");
        return result;
    }
}
