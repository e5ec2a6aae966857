package kd.taxc.tdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具：在基础模块的权限工具之上，补充按页面取权限的方法
 */
public class PermissionUtils extends kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils {

	private static final String APP_ID = "tdm";
	/** 查询权限 */
	private static final String PERM_ITEM_VIEW = "47150e89000000ac";

	/**
	 * The orgs on which the current user holds the view permission of the page's entity.
	 */
	public static HasPermOrgResult getAllPermOrgs(IFormView view) {
		return getAllPermOrgs(view, PERM_ITEM_VIEW);
	}

	/**
	 * The orgs on which the current user holds the permission item of the page's entity.
	 */
	public static HasPermOrgResult getAllPermOrgs(IFormView view, String permItemId) {
		return getAllPermOrgsByUserId(getAppId(view), getEntityId(view), permItemId, RequestContext.get().getCurrUserId());
	}

	/**
	 * Whether the current user holds the permission item of the page's entity on the current org.
	 */
	public static boolean hasSpecificPerm(IFormView view, String permItemId) {
		return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(),
				getAppId(view), getEntityId(view), permItemId) == 1;
	}

	/**
	 * The accounting orgs on which the current user may view the page's entity.
	 */
	public static List<Long> getAccountingOrgIds(IFormView view) {
		HasPermOrgResult permOrgs = getAllPermOrgs(view);
		QFilter filter = new QFilter("fisaccounting", "=", Boolean.TRUE);
		if (!permOrgs.hasAllOrgPerm()) {
			filter.and(new QFilter("id", "in", permOrgs.getHasPermOrgs()));
		}
		DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", filter.toArray());
		List<Long> orgIds = new ArrayList<>(orgs.size());
		for (DynamicObject org : orgs) {
			orgIds.add(org.getLong("id"));
		}
		return orgIds;
	}

	/**
	 * The current org when it is one of the user's accounting orgs, else the first of them; 0 when
	 * there is none.
	 */
	public static Long getAccountingDefaultOrgId(IFormView view) {
		List<Long> orgIds = getAccountingOrgIds(view);
		long orgId = RequestContext.get().getOrgId();
		if (orgIds.contains(orgId)) {
			return orgId;
		}
		return orgIds.isEmpty() ? 0L : orgIds.get(0);
	}

	private static String getAppId(IFormView view) {
		String appId = view.getFormShowParameter().getAppId();
		return appId == null ? APP_ID : appId;
	}

	private static String getEntityId(IFormView view) {
		FormShowParameter parameter = view.getFormShowParameter();
		return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
	}
}
