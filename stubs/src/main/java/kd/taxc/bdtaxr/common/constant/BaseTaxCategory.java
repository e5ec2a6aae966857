// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.constant;

/** Tax categories. */
public class BaseTaxCategory {
    /** House property tax. */
    public static final String FCS = "FCS";
    /** Urban land use tax. */
    public static final String CZTDSYS = "CZTDSYS";
    /** Vehicle and vessel tax. */
    public static final String CCS = "CCS";
}
