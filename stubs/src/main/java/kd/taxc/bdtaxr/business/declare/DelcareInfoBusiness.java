// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.business.declare;

import java.util.Objects;

public class DelcareInfoBusiness {
    /** Cross-region declaration: the chosen tax authority is not the org's own tax office. */
    public static boolean isKqysb(Long normalTaxOffice, Long taxAuthority) {
        return !Objects.equals(normalTaxOffice, taxAuthority);
    }
}
