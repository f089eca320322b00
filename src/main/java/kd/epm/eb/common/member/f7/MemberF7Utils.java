package kd.epm.eb.common.member.f7;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;

/**
 * The members that a member picker of a report offers: the members of ranges (a member and its
 * scopes: itself, its children, its descendants ...) in a dimension's view.
 */
public class MemberF7Utils {

    /**
     * The filter of the picker's member list (memberModel, the member entity it lists) on the members
     * of the ranges (member id to its scopes): on "id" for dimensions without views, else on
     * "memberid"; null when no range gives a member.
     */
    public static QFilter getMemberRangeFilter(String memberModel, Long modelId, Long dimensionId, Long viewId, Map<Long, Set<Integer>> memberIdRanges) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        if (dimension == null) {
            return null;
        }
        Set<Long> ids = rangeMemberIds(modelCacheHelper, dimension.getNumber(), viewId, memberIdRanges);
        if (ids.isEmpty()) {
            return null;
        }
        return new QFilter(View.NoViewDimNums.contains(dimension.getNumber()) ? "id" : "memberid", "in", ids);
    }

    /** The ids of the members of the ranges (member id to its scopes) that the picker leaves out. */
    public static Set<Long> getExcludeMemberId(String dimNumber, Long modelId, Long viewId, Map<Long, Set<Integer>> excludeIdRanges) {
        return rangeMemberIds(ModelCacheContext.getOrCreate(modelId), dimNumber, viewId, excludeIdRanges);
    }

    private static Set<Long> rangeMemberIds(IModelCacheHelper modelCacheHelper, String dimNumber, Long viewId, Map<Long, Set<Integer>> ranges) {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (ranges == null) {
            return ids;
        }
        for (Map.Entry<Long, Set<Integer>> range : ranges.entrySet()) {
            for (Integer scope : range.getValue()) {
                List<Member> members = modelCacheHelper.getMember(dimNumber, viewId, range.getKey(), scope);
                if (members != null) {
                    members.forEach(member -> ids.add(member.getId()));
                }
            }
        }
        return ids;
    }

    /**
     * The rows (eb_viewmember ids) of the views that the members of an analysis view refer to
     * (refview): an analysis view shows them besides its own rows.
     */
    public static Set<Long> queryViewMemberId(Long modelId, Long viewId) {
        Set<Long> refViewIds = new HashSet<>(4);
        QFilter filter = new QFilter("model", "=", modelId).and("view", "=", viewId);
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "refview", filter.toArray())) {
            long refViewId = row.getLong("refview");
            if (refViewId != 0L && refViewId != viewId) {
                refViewIds.add(refViewId);
            }
        }
        Set<Long> ids = new HashSet<>(16);
        if (refViewIds.isEmpty()) {
            return ids;
        }
        QFilter refFilter = new QFilter("model", "=", modelId).and("view", "in", refViewIds);
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "id", refFilter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
