package kd.epm.eb.olap.service;

import java.util.Map;
import java.util.Set;

/** Which business rules apply to a cell of a report. */
public class ShowBizRuleUtils {

    /**
     * Whether a rule whose targets are leftMembers (dimension to members) writes the cell: every
     * target dimension holds the cell's member, and the cell is a leaf (or not) as the rule asks.
     */
    public static boolean hasRelationBoolean(Map<String, String> cellMembers, Map<String, Set<String>> leftMembers, boolean cellIsLeaf,
            LeafFeature leafFeature) {
        if (leafFeature == LeafFeature.LEAF && !cellIsLeaf || leafFeature == LeafFeature.NOTLEAF && cellIsLeaf) {
            return false;
        }
        if (leftMembers == null || cellMembers == null) {
            return false;
        }
        for (Map.Entry<String, Set<String>> e : leftMembers.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            String member = cellMembers.get(e.getKey());
            if (member == null || !e.getValue().contains(member)) {
                return false;
            }
        }
        return true;
    }
}
