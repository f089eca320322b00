package kd.epm.eb.common.permission;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;

/**
 * The permission records of members (eb_dimmembperm: model, dimension number, member, ismember: false for a
 * custom property value granted in a member's stead).
 */
public class MembPermRecordUtil {
    static final String PERM_ENTITY = "eb_dimmembperm";

    /** Drops the grants of the deleted custom property values of the dimension, and gives the dimension's permissions a new version. */
    public static void dealPermRecordAndVerByPropValIds(Long modelId, Long dimensionId, Collection<Long> propValueIds) {
        if (propValueIds == null || propValueIds.isEmpty()) {
            return;
        }
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter("id", "=", dimensionId).toArray());
        if (dimension == null) {
            return;
        }
        DeleteServiceHelper.delete(PERM_ENTITY, new QFilter("model", "=", modelId).and("dimension", "=", dimension.getString("number"))
                .and("member", "in", propValueIds).and("ismember", "=", Boolean.FALSE).toArray());
        DimMembPermVerHelper.updateVer4BatDimension(Collections.singleton(dimensionId), modelId, false);
    }

    /** Drops the permission records of the dimensions (of the members given, or of all their members). */
    public static void delPermRecordByDims(Long modelId, Set<Long> dimensionIds, Set<Long> memberIds) {
        if (dimensionIds == null || dimensionIds.isEmpty()) {
            return;
        }
        for (DynamicObject dimension : QueryServiceHelper.query("epm_dimension", "number", new QFilter("id", "in", dimensionIds).toArray())) {
            QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimension.getString("number"));
            if (memberIds != null) {
                filter.and("member", "in", memberIds);
            }
            DeleteServiceHelper.delete(PERM_ENTITY, filter.toArray());
        }
    }
}
