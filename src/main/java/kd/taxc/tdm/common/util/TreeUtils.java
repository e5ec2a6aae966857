package kd.taxc.tdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树工具
 */
public class TreeUtils {

	/**
	 * The orgs the permission result allows (all orgs for all-org permission), only tax orgs when
	 * isTaxOrg is set.
	 */
	public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult hasPermOrgs, boolean isTaxOrg) {
		List<QFilter> filters = new ArrayList<>(2);
		if (!hasPermOrgs.hasAllOrgPerm()) {
			filters.add(new QFilter("id", "in", hasPermOrgs.getHasPermOrgs()));
		}
		if (isTaxOrg) {
			filters.add(new QFilter("fistax", "=", Boolean.TRUE));
		}
		return QueryServiceHelper.query("bos_org", "id, number, name", filters.toArray(new QFilter[0]));
	}
}
