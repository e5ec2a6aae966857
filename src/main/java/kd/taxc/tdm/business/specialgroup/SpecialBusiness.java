package kd.taxc.tdm.business.specialgroup;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;

/**
 * 特殊群体
 */
public class SpecialBusiness {

	/**
	 * Limits an org picker to the tax orgs on which the user holds the permission item.
	 */
	public static List<QFilter> getPermOrgFilter(long userId, String appId, String entityId, String permItemId) {
		List<Long> permOrgs = (List<Long>) TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, appId, entityId, permItemId).getData();
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("id", "in", permOrgs));
		return filters;
	}
}
