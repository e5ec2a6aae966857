package kd.taxc.tdm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 对象工具：在基础模块的对象工具之上，补充本应用用到的方法
 */
public class ObjectUtils extends kd.taxc.bdtaxr.common.utils.ObjectUtils {

	/**
	 * The value as a Long: numbers and numeric text convert, anything else (null, blank) gives null.
	 */
	public static Long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value == null || value.toString().trim().isEmpty() || "null".equals(value.toString().trim())) {
			return null;
		}
		return Long.valueOf(value.toString().trim());
	}

	/**
	 * Ids as Longs: numbers and numeric text convert; a null list gives an empty one.
	 */
	public static List<Long> toLongList(List<?> values) {
		List<Long> out = new ArrayList<>();
		if (values != null) {
			values.forEach(v -> out.add(toLong(v)));
		}
		return out;
	}
}
