// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.utils;

/** The same emptiness rules as the base module's util.EmptyCheckUtils. */
public class EmptyCheckUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
