// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Which accounting orgs a tax org takes in charge of, and when: tctb_orgtakerelation records. */
public class TaxOrgTakeRelationServiceHelper {
    /** The accounting orgs of the tax orgs whose relation covers the period. */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date start, Date end) {
        List<Long> accountOrgs = new ArrayList<>();
        for (DynamicObject r : Store.find("tctb_orgtakerelation", new QFilter[]{new QFilter("taxorg", "in", taxOrgIds)})) {
            Date from = r.getDate("startdate");
            Date to = r.getDate("enddate");
            if ((from == null || !from.after(end)) && (to == null || !to.before(start)) && !accountOrgs.contains(r.getLong("accountorg"))) {
                accountOrgs.add(r.getLong("accountorg"));
            }
        }
        return accountOrgs;
    }
}
