// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.util.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean startsWith(String s, String prefix) {
        return StringUtils.startsWith(s, prefix);
    }

    public static boolean isNotBlank(CharSequence s) {
        return StringUtils.isNotBlank(s);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }
}
