// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final List<Long> hasPermOrgs;
    private final boolean allOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs) {
        this(hasPermOrgs, hasPermOrgs == null);
    }

    /** allOrgs: the user has every org, and hasPermOrgs lists them. */
    public HasPermOrgResult(List<Long> hasPermOrgs, boolean allOrgs) {
        this.hasPermOrgs = hasPermOrgs;
        this.allOrgs = allOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
