package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/** The organisations of a business model on which the user holds data permission. */
public class EntityDimPermHelper {

    /** The organisations (in the view) whose data the user may write; all of the view's when writing is not restricted. */
    public Set<Long> getHasPermOrgIdSet(Long modelId, Long bizModelId, Long entityViewId) {
        Set<Long> writable = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, entityViewId,
                DimMembPermType.WRITE, true);
        if (writable != null) {
            return writable;
        }
        Set<Long> all = new LinkedHashSet<>(16);
        List<Member> members = ModelCacheContext.getOrCreate(modelId).getMembers(entityViewId, SysDimensionEnum.Entity.getNumber());
        if (members != null) {
            members.forEach(member -> all.add(member.getId()));
        }
        return all;
    }
}
