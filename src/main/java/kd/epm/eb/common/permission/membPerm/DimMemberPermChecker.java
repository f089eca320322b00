package kd.epm.eb.common.permission.membPerm;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks combinations of members against a user's grants (built by DimMembPermHelper.getPermChecker):
 * a combination passes when one granted row holds, for each controlled dimension of the row, the
 * combination's member.
 */
public class DimMemberPermChecker {
    private final Set<String> controlledDims;
    private final List<Map<String, Set<Long>>> rows;

    public DimMemberPermChecker(Set<String> controlledDims, List<Map<String, Set<Long>>> rows) {
        this.controlledDims = controlledDims;
        this.rows = rows;
    }

    /** Whether no dimension is controlled: every combination passes. */
    public boolean hasAllPerm() {
        return controlledDims.isEmpty();
    }

    public boolean check(Map<String, MemberItem> members) {
        if (hasAllPerm()) {
            return true;
        }
        for (String dim : controlledDims) {
            if (members.containsKey(dim) && !granted(dim, members.get(dim), members)) {
                return false;
            }
        }
        return true;
    }

    private boolean granted(String dim, MemberItem item, Map<String, MemberItem> members) {
        for (Map<String, Set<Long>> row : rows) {
            Collection<Long> ids = row.get(dim);
            if (ids == null || item == null || !ids.contains(item.getMemberId())) {
                continue;
            }
            boolean all = true;
            for (Map.Entry<String, Set<Long>> other : row.entrySet()) {
                MemberItem otherItem = members.get(other.getKey());
                if (otherItem != null && !other.getValue().contains(otherItem.getMemberId())) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
