package kd.epm.eb.common.reportprocess.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The organisations (Entity members) that report processes are made for.
 */
public class MemberHelper {

    /** The Entity members in the range (RangeEnum index) of the organisation, in the view. */
    public static List<Member> getEntityMemberByView(IModelCacheHelper modelCache, Long viewId, Long entityId, Integer range) {
        return modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId, range);
    }

    /** The ids of the organizations in the range (RangeEnum index) of the organisation in the view. */
    public static Set<Long> getEntityIdSetByView(IModelCacheHelper modelCache, Long viewId, Long orgId, int range) {
        Set<Long> ids = new LinkedHashSet<>();
        List<Member> members = getEntityMemberByView(modelCache, viewId, orgId, range);
        if (members != null) {
            for (Member member : members) {
                ids.add(member.getId());
            }
        }
        return ids;
    }
}
