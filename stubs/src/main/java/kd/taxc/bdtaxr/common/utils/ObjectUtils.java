// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.utils;

/** The base module's object helpers. */
public class ObjectUtils {
    public static boolean isEmpty(Object obj) {
        return kd.bos.dataentity.utils.ObjectUtils.isEmpty(obj);
    }
}
