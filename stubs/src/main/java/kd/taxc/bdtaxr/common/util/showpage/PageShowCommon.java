// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.util.showpage;

/** Opens forms for the calling view. */
public class PageShowCommon {
}
