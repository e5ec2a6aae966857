/*
 * Keeps a table of derived fields and the inputs each one uses. Given a changed field, getCalcKeys
 * finds the results to recompute, getCalcDependKeys collects the inputs those results need, and
 * calcExprByValueMap computes them from the gathered values. cbfbs is the only derived field
 * defined.
 */
package kd.taxc.tdm.business.noise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 噪声基础信息计算：超标分贝数 = 监测分贝数 - 昼间或夜间标准值
 */
public class NoiseCalcService {

	/** 表头字段：标准值-昼间、标准值-夜间 */
	public static final Set<String> MAIN_FIELDS = new HashSet<>(Arrays.asList("zjstand", "yjstand"));

	/** 计算结果字段及其依赖字段 */
	private static final Map<String, List<String>> DEPENDS = new HashMap<>();

	static {
		// The noise time slot, the monitored decibels and both standards all feed cbfbs.
		DEPENDS.put("cbfbs", Arrays.asList("zysd", "jcfbs", "zjstand", "yjstand"));
	}

	/**
	 * 字段变化后需要重算的结果字段
	 */
	public static ArrayList<String> getCalcKeys(String field) {
		ArrayList<String> keys = new ArrayList<>();
		// A field that appears in no input list gives an empty list.
		DEPENDS.forEach((k, v) -> {
			if (v.contains(field)) {
				keys.add(k);
			}
		});
		return keys;
	}

	/**
	 * 结果字段计算所需的字段
	 */
	public static Set<String> getCalcDependKeys(List<String> calcKeys) {
		// A LinkedHashSet keeps the first-seen order and drops inputs shared by several results.
		Set<String> keys = new LinkedHashSet<>();
		for (String calcKey : calcKeys) {
			keys.addAll(DEPENDS.get(calcKey));
		}
		return keys;
	}

	/**
	 * 按取值计算结果字段；月份、噪声时段、监测分贝数或对应时段的标准值为空时结果为空
	 */
	public static HashMap<String, Object> calcExprByValueMap(List<String> calcKeys, Map<String, Object> valueMap, Date month) {
		HashMap<String, Object> result = new HashMap<>(calcKeys.size());
		for (String calcKey : calcKeys) {
			if ("cbfbs".equals(calcKey)) {
				Object zysd = valueMap.get("zysd");
				// A slot of "day" picks zjstand and "night" picks yjstand; any other slot leaves
				// the standard null, so the result is null.
				Object standard = "day".equals(zysd) ? valueMap.get("zjstand") : "night".equals(zysd) ? valueMap.get("yjstand") : null;
				Object monitor = valueMap.get("jcfbs");
				// For example, 65 measured against a standard of 60 gives 5, and 55 gives -5. Both
				// values must be integer text, or parseInt throws NumberFormatException.
				result.put(calcKey, month == null || isBlank(standard) || isBlank(monitor) ? null
						: Integer.parseInt(monitor.toString()) - Integer.parseInt(standard.toString()));
			}
		}
		return result;
	}

	private static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}
}
