package kd.taxc.tdm.formplugin.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树工具
 */
public class TreeUtils extends kd.taxc.tdm.common.util.TreeUtils {

	public static Map<String, Object> convertParam(String key, Object value) {
		Map<String, Object> param = new HashMap<>(1);
		param.put(key, value);
		return param;
	}

	/**
	 * The tax orgs whose fields equal every value of the condition.
	 */
	public static DynamicObjectCollection queryOrgListByCondition(Map<String, Object> condition) {
		QFilter filter = new QFilter("fistax", "=", Boolean.TRUE);
		for (Map.Entry<String, Object> entry : condition.entrySet()) {
			filter.and(entry.getKey(), "=", entry.getValue());
		}
		return QueryServiceHelper.query("bos_org", "id, number, name", filter.toArray());
	}
}
