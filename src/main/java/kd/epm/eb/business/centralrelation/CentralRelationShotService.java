/*
 * Collects the dimension numbers that a central approval bill's dimension ranges name. The ranges
 * themselves are looked up through ApproveUtils; the singleton keeps no state.
 */
package kd.epm.eb.business.centralrelation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class CentralRelationShotService {

    private static final CentralRelationShotService INSTANCE = new CentralRelationShotService();

    public static CentralRelationShotService getInstance() {
        return INSTANCE;
    }

    /** The dimensions that a central approval bill's dimension range fixes (the group's dimensions of its reports). */
    public Set<String> getCentralRelDimInfo(Long billId) {
        // Insertion order keeps each dimension where it first appears, and a number named by
        // several ranges is kept only once.
        Set<String> dims = new LinkedHashSet<>();
        for (Map<String, List<MemberCondition>> range : ApproveUtils.getInstance().getCentralDimRange(billId)) {
            dims.addAll(range.keySet());
        }
        return dims;
    }
}
