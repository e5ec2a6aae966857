/*
 * Sets the employee-count list's default organization filter to one of the organizations the
 * current user may see. When a new bill is opened from the list, the organization currently chosen
 * in the filter is passed to it as the "org" custom parameter, which the bill plugin then reads.
 */
package kd.taxc.tdm.formplugin.employeeCount;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class EmployeeCountListPlugin extends AbstractListPlugin {


	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<Long> permOrgs = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(RequestContext.get().getCurrUserId(), "tdm", "tdm_employee_count", "47150e89000000ac", "40").getData();
		// When the user has no permitted organizations, the filter keeps its own default.
		if (EmptyCheckUtils.isEmpty(permOrgs)) {
			return;
		}
		long loginOrg = RequestContext.get().getOrgId();
		long defaultOrgID;
		// The login organization is preferred when permitted. Otherwise the first organization in
		// the returned list is used, so the result depends on the order of that list.
		if (permOrgs.contains(loginOrg)) {
			defaultOrgID = loginOrg;
		} else {
			defaultOrgID = permOrgs.get(0);
		}
		// The first common filter column gets the default, so the organization column has to stay
		// first in that filter layout.
		args.getCommonFilterColumns().get(0).setDefaultValue(String.valueOf(defaultOrgID));
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// An empty primary key means a new bill is being created. Existing bills keep the
		// organization they were saved with.
		if(EmptyCheckUtils.isEmpty(e.getParameter().getPkId())){
			if(this.getControlFilters().getFilter("org.id").size()>0){
				e.getParameter().setCustomParam("org", this.getControlFilters().getFilter("org.id").get(0));
			}
		}

	}
}
