package kd.taxc.tdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 默认组织
 */
public class OrgCheckServiceHelper {

	/**
	 * The given org when it is among the candidate orgs, else the first candidate; null when there
	 * is none.
	 */
	public static Long setDefaultOrg(IFormView view, long orgId, DynamicObjectCollection orgs) {
		if (orgs == null || orgs.isEmpty()) {
			return null;
		}
		for (DynamicObject org : orgs) {
			if (org.getLong("id") == orgId) {
				return orgId;
			}
		}
		return orgs.get(0).getLong("id");
	}
}
