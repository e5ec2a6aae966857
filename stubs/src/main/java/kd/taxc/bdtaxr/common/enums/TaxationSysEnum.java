// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.enums;

/** Taxation systems a tax org belongs to. */
public enum TaxationSysEnum {
    CHAIN_MAINLAND("1");

    private final String id;

    TaxationSysEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
