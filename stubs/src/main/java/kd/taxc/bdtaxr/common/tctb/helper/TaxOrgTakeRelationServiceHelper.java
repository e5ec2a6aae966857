// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Which tax orgs take in charge of an accounting org, and when: tctb_orgtakerelation records. */
public class TaxOrgTakeRelationServiceHelper {
    /** The tax orgs of the accounting org whose relation covers the date (an empty bound is open). */
    public static List<Long> getTaxOrgByAccountingOrg(Long accountOrgId, Date date) {
        List<Long> taxOrgs = new ArrayList<>();
        for (DynamicObject r : Store.find("tctb_orgtakerelation", new QFilter[]{new QFilter("accountorg", "=", accountOrgId)})) {
            Date from = r.getDate("startdate");
            Date to = r.getDate("enddate");
            if ((from == null || !from.after(date)) && (to == null || !to.before(date)) && !taxOrgs.contains(r.getLong("taxorg"))) {
                taxOrgs.add(r.getLong("taxorg"));
            }
        }
        return taxOrgs;
    }
}
