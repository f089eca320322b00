package kd.epm.eb.common.reportprocess.helper;

import java.util.List;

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
}
