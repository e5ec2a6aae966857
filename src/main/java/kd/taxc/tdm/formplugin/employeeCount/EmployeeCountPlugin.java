/*
 * Manages the organization field of the employee-count bill. Its F7 lookup lists only permitted
 * organizations. In view status, save is disabled when the user's editable organizations do not
 * include the bill's organization. A new bill takes the organization passed from the list, or else
 * falls back to the login organization or the first permitted one. initialize registers this
 * plugin as the F7 listener, and beforeF7Select then applies the permission filter each time the
 * lookup opens.
 */
package kd.taxc.tdm.formplugin.employeeCount;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.specialgroup.SpecialBusiness;

public class EmployeeCountPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	private static final String ORG ="org";

	@Override
	public void initialize() {
		super.initialize();
		BasedataEdit orgEdit = this.getControl(ORG);
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// This check uses a different permission argument than the default-organization lookup
		// below. Returning afterward leaves a viewed bill's organization untouched.
		if(status==OperationStatus.VIEW){
			List<Long> canEditOrgs = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(
					RequestContext.get().getCurrUserId(),
					"tdm", "tdm_employee_count",
					"4715a0df000000ac").getData();
			Long orgid =((DynamicObject) this.getModel().getValue(ORG)).getLong("id");
			// An empty permission list also disables save, even when the bill has an organization.
			if(EmptyCheckUtils.isEmpty(canEditOrgs)||!canEditOrgs.contains(orgid)){
				this.getView().setEnable(false,"save");
			}
			return;
		}
		if(status==OperationStatus.EDIT){
			// 编辑状态保留已保存的组织
		}else{
			String listOrg = (String) this.getView().getFormShowParameter().getCustomParam("org");
			// Short-circuit evaluation means Long.valueOf only runs on a non-blank value. A value
			// that is not a number would throw here before the existence check.
			if(StringUtil.isBlank(listOrg)||!TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(Long.valueOf(listOrg)).getData()){
				List<Long> permOrgs = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(
						RequestContext.get().getCurrUserId(),
						"tdm", "tdm_employee_count",
						"47150e89000000ac").getData();
				if(EmptyCheckUtils.isEmpty(permOrgs)){
					return;
				}
				long loginOrg =  RequestContext.get().getOrgId();
				// The fallback order matches the list plugin: the login organization when
				// permitted, otherwise the first permitted one.
				if(permOrgs.contains(loginOrg)){
					this.getModel().setValue(ORG, loginOrg);
				}else{
					this.getModel().setValue(ORG, permOrgs.get(0));
				}
			}else{
				if(EmptyCheckUtils.isNotEmpty(listOrg)) {
					this.getModel().setValue(ORG, listOrg);
				}
			}
			// Marks the model unchanged, so the organization filled in above does not count as a
			// user edit. The early return at the empty-permission check skips this step.
			getModel().setDataChanged(false);
		}
		//带入列表的组织，若列表没有组织则默认登录组织或第一个有权限的组织

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// The lookup is restricted only for the organization field. Other F7 fields that reach
		// this listener get no filter.
		if(StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), ORG)){
			beforeF7SelectEvent.setCustomQFilters(SpecialBusiness.getPermOrgFilter(RequestContext.get().getCurrUserId(), "tdm", "tdm_employee_count", "47156aff000000ac"));
		}
	}
}
