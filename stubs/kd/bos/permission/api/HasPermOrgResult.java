// Stand-in for the host platform: the organisations that a user has a permission on.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class HasPermOrgResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
