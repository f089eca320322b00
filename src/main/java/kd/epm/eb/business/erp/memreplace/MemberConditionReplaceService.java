package kd.epm.eb.business.erp.memreplace;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Replaces the member ranges of a distributed object by what the receiving side gets: a range
 * whose members are all distributed stays as it is; otherwise it becomes the distributed members
 * of the range, each on its own. Each replacement is recorded when a record list is given.
 */
public class MemberConditionReplaceService {

    private final List<ErpDisMemberReplaceDto> records;
    private final IModelCacheHelper modelCache;

    public MemberConditionReplaceService(List<ErpDisMemberReplaceDto> records, IModelCacheHelper modelCache) {
        this.records = records;
        this.modelCache = modelCache;
    }

    /**
     * The conditions as the receiving side gets them (null when no condition keeps a member): a
     * condition whose range holds only distributed members stays; else it gives way to a condition
     * of each distributed member of its range, of the same kind (the formula's
     * {@link kd.epm.eb.common.f7.MemberCondition} or a range's {@link MemberCondition}).
     */
    public <C> List<C> replace(String bizEntityNumber, SimpleObject bizData, String dimNumber, Long viewId,
                               List<C> conditions, Set<Member> distributed) {
        if (conditions == null) {
            return null;
        }
        Set<Long> distributedIds = new LinkedHashSet<>();
        if (distributed != null) {
            distributed.forEach(m -> distributedIds.add(m.getId()));
        }
        List<C> result = new ArrayList<>();
        for (C condition : conditions) {
            String number = condition instanceof kd.epm.eb.common.f7.MemberCondition ? ((kd.epm.eb.common.f7.MemberCondition) condition).getNumber() : ((MemberCondition) condition).getNumber();
            String rangeText = condition instanceof kd.epm.eb.common.f7.MemberCondition ? ((kd.epm.eb.common.f7.MemberCondition) condition).getRange() : ((MemberCondition) condition).getRange();
            int range = rangeText == null || rangeText.isEmpty() ? RangeEnum.ONLY.getIndex() : Integer.parseInt(rangeText);
            List<Member> inRange = modelCache.getMember(dimNumber, viewId == null ? 0L : viewId, number, range);
            List<Member> kept = new ArrayList<>();
            for (Member member : inRange) {
                if (distributedIds.contains(member.getId())) {
                    kept.add(member);
                }
            }
            if (kept.size() == inRange.size() && !inRange.isEmpty()) {
                result.add(condition);
                continue;
            }
            List<String> replaced = new ArrayList<>();
            for (Member member : kept) {
                result.add(single(condition, member));
                replaced.add(member.getNumber());
            }
            record(bizEntityNumber, bizData, dimNumber, viewId, number, rangeText, String.join(",", replaced));
        }
        return result.isEmpty() ? null : result;
    }

    /** The condition of only the member, of the kind, view, exclusion and type of the condition it replaces. */
    @SuppressWarnings("unchecked")
    private <C> C single(C condition, Member member) {
        String only = String.valueOf(RangeEnum.ONLY.getIndex());
        if (condition instanceof kd.epm.eb.common.f7.MemberCondition) {
            kd.epm.eb.common.f7.MemberCondition single = new kd.epm.eb.common.f7.MemberCondition(member.getNumber(), member.getName(), member.getLongNumber(), only);
            single.setId(member.getId());
            single.setViewIdLong(((kd.epm.eb.common.f7.MemberCondition) condition).getViewIdLong());
            single.setViewNumber(((kd.epm.eb.common.f7.MemberCondition) condition).getViewNumber());
            single.setRemoveBoolean(((kd.epm.eb.common.f7.MemberCondition) condition).getRemoveBoolean());
            single.setProp(((kd.epm.eb.common.f7.MemberCondition) condition).isProp());
            return (C) single;
        }
        MemberCondition single = new MemberCondition(member.getNumber(), member.getName(), member.getLongNumber(), only);
        single.setId(String.valueOf(member.getId()));
        single.setViewId(((MemberCondition) condition).getViewId());
        single.setRemoveBoolean(((MemberCondition) condition).getRemoveBoolean());
        single.setProp(((MemberCondition) condition).isProp());
        single.setVariable(((MemberCondition) condition).isVariable());
        return (C) single;
    }

    private void record(String bizEntityNumber, SimpleObject bizData, String dimNumber, Long viewId, String number, String range, String replaced) {
        if (records == null) {
            return;
        }
        ErpDisMemberReplaceDto dto = new ErpDisMemberReplaceDto();
        dto.setBizEntityNumber(bizEntityNumber);
        dto.setNumber(bizData == null ? null : bizData.getNumber());
        dto.setName(bizData == null ? null : bizData.getName());
        dto.setDimId(modelCache.getDimension(dimNumber) == null ? null : modelCache.getDimension(dimNumber).getId());
        dto.setViewId(viewId);
        dto.setOriginRangeMember(number + "(" + range + ")");
        dto.setReplaceRangeMember(replaced);
        dto.setTipString(replaced.isEmpty()
                ? ResManager.loadKDString("范围内没有下发的成员。", "MemberConditionReplaceService_0", "epm-eb-business")
                : ResManager.loadKDString("范围已替换为其中下发的成员。", "MemberConditionReplaceService_1", "epm-eb-business"));
        records.add(dto);
    }
}
