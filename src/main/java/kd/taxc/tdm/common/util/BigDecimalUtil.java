package kd.taxc.tdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值工具：在基础模块的数值工具之上，补充本应用用到的方法
 */
public class BigDecimalUtil extends kd.taxc.bdtaxr.common.util.number.BigDecimalUtil {

	/**
	 * The value rounded half up to the scale; null stays null.
	 */
	public static BigDecimal setScale(BigDecimal value, int scale) {
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}
}
