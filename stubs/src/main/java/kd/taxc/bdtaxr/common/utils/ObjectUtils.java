// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.utils;

/** The base module's object helpers: none of its members is called here yet. */
public class ObjectUtils {
}
