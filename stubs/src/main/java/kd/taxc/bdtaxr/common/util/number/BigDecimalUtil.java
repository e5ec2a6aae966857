// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {
    /** a - b, each read as a decimal; null or blank counts as zero. */
    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    /** a / b rounded half up to the scale; null when b is zero. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            return null;
        }
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal toBigDecimal(Object v) {
        return v == null || "".equals(String.valueOf(v).trim()) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(v).trim());
    }
}
