package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * The custom property values of a model's members, loaded from the data store
 * (eb_membercustomproperty: model, dimension, member, propertyvalue).
 */
public class MemberPropCache {
    private final Long modelId;
    /** dimension id to property value id to member ids */
    private final Map<Long, Map<Long, Set<Long>>> membersByValue = new HashMap<>();

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        for (DynamicObject row : QueryServiceHelper.query("eb_membercustomproperty", "dimension,member,propertyvalue",
                new QFilter("model", "=", modelId).toArray())) {
            membersByValue.computeIfAbsent(row.getLong("dimension"), k -> new HashMap<>())
                    .computeIfAbsent(row.getLong("propertyvalue"), k -> new LinkedHashSet<>())
                    .add(row.getLong("member"));
        }
    }

    /** The members of the dimension's view that have the property value. */
    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propertyValueId) {
        List<Member> members = new ArrayList<>();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = cache.getDimension(dimensionId);
        Map<Long, Set<Long>> values = membersByValue.get(dimensionId);
        Set<Long> ids = values == null ? null : values.get(propertyValueId);
        if (dimension != null && ids != null) {
            for (Long id : ids) {
                Member m = dimension.getMember(viewId, id);
                if (m != null) {
                    members.add(m);
                }
            }
        }
        return members;
    }
}
