package kd.taxc.tdm.common.util;

/**
 * 字符串工具：在基础模块的字符串工具之上，补充本应用用到的方法
 */
public class StringUtil extends kd.taxc.bdtaxr.common.util.string.StringUtil {

	/**
	 * True when the text equals any of the candidates; a null text matches only a null candidate.
	 */
	public static boolean equalsAny(String str, String... candidates) {
		if (candidates == null) {
			return false;
		}
		for (String candidate : candidates) {
			if (equals(str, candidate)) {
				return true;
			}
		}
		return false;
	}
}
