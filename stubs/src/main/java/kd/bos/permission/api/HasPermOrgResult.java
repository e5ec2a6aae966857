// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return hasPermOrgs == null;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
