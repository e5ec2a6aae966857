// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtils {
    /** Limits an org selector to the tax orgs the user may reach. */
    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent evt, IFormView view, String[] excludeForms, String appId, String permItemId) {
        evt.getCustomQFilters().add(new QFilter("fistax", "=", Boolean.TRUE));
        java.util.List<Long> orgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
        if (orgs != null) {
            evt.getCustomQFilters().add(new QFilter("id", "in", orgs));
        }
    }
}
