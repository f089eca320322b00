package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/** Dimension relations (which members of one dimension go with which of another). */
public class DimensionRelationUtils {

    /**
     * Adds to the related member numbers the non-leaf members above them in the view, so that
     * their parents still show in a member tree.
     */
    public static void mergeNotLeafMember(IModelCacheHelper modelCache, Long viewId, String dimNumber,
                                          Set<String> relationMembers) {
        if (modelCache == null || relationMembers == null || relationMembers.isEmpty()) {
            return;
        }
        for (String number : new ArrayList<>(relationMembers)) {
            Member member = modelCache.getMember(dimNumber, viewId, number);
            Member parent = member == null ? null : member.getParent();
            while (parent != null && parent != member) {
                if (!relationMembers.add(parent.getNumber())) {
                    break;
                }
                member = parent;
                parent = parent.getParent();
            }
        }
    }
}
