// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {
    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(Long orgId) {
        return new TaxResult<>(QueryServiceHelper.exists("bos_org", new QFilter("id", "=", orgId).and("fistax", "=", true).toArray()));
    }

    /** Whether the org is a tax org (bastax_taxorg) that is a taxpayer. */
    public static TaxResult<Boolean> isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgId) {
        return new TaxResult<>(QueryServiceHelper.exists("bastax_taxorg", new QFilter("id", "=", orgId).and("istaxpayer", "=", true).toArray()));
    }
}
