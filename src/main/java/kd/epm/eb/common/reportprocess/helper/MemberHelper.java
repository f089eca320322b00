package kd.epm.eb.common.reportprocess.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/** Members of the organization dimension for report processes. */
public class MemberHelper {

    private MemberHelper() {
    }

    /** The ids of the organizations in the range (RangeEnum's value) of the organization in the view. */
    public static Set<Long> getEntityIdSetByView(IModelCacheHelper modelCache, Long viewId, Long orgId, int range) {
        Set<Long> ids = new LinkedHashSet<>();
        List<Member> members = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, orgId, range);
        if (members != null) {
            for (Member member : members) {
                ids.add(member.getId());
            }
        }
        return ids;
    }
}
