package kd.epm.eb.common.permission;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * The permission records of members (eb_dimmembperm: model, dimension number, member, ismember: false for a
 * custom property value granted in a member's stead). The grants of one record (its main record) share
 * a rowkey; the record's dimensions, as a key, are "!" before each short number, in the model's order.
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

    /**
     * The keys of the combinations of dimensions (of those given) that hold records with permissions
     * of the group; of the user and the business model if given.
     */
    public static Set<String> getDimShortNumStrWithData(Long modelId, Long userId, Set<String> dimShortNumStrs,
            Long bizModelId, PermGroupEnum group) {
        Set<String> withData = new HashSet<>(recordKeys(modelId, userId, bizModelId, group).values());
        withData.retainAll(dimShortNumStrs);
        return withData;
    }

    /** The main records (rowkeys) whose combinations of dimensions are among the keys, with permissions of the group. */
    public static Set<Long> getMainRecordIdByDims(Long modelId, Set<String> dimShortNumStrs, PermGroupEnum group) {
        Set<Long> mainIds = new LinkedHashSet<>();
        recordKeys(modelId, null, null, group).forEach((rowKey, key) -> {
            if (dimShortNumStrs.contains(key)) {
                mainIds.add(rowKey);
            }
        });
        return mainIds;
    }

    /** Deletes the grants (by id) and the main records (all their grants). */
    public static void delPermRecord(Collection<Long> detailIds, Collection<Long> mainIds) {
        if (detailIds != null && !detailIds.isEmpty()) {
            DeleteServiceHelper.delete(PERM_ENTITY, new QFilter("id", "in", detailIds).toArray());
        }
        if (mainIds != null && !mainIds.isEmpty()) {
            DeleteServiceHelper.delete(PERM_ENTITY, new QFilter("rowkey", "in", mainIds).toArray());
        }
    }

    /** Each main record of the model holding a permission of the group, with the key of its dimensions. */
    private static Map<Long, String> recordKeys(Long modelId, Long userId, Long bizModelId, PermGroupEnum group) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (userId != null) {
            filter.and("user", "=", userId);
        }
        if (bizModelId != null) {
            filter.and("bizmodel", "=", bizModelId);
        }
        Map<Long, Set<String>> dims = new LinkedHashMap<>();
        Set<Long> inGroup = new HashSet<>();
        for (DynamicObject grant : QueryServiceHelper.query(PERM_ENTITY, "rowkey,dimension,permval", filter.toArray())) {
            dims.computeIfAbsent(grant.getLong("rowkey"), key -> new HashSet<>()).add(grant.getString("dimension"));
            for (DimMembPermType type : DimMembPermType.getPermTypeListByGroup(group)) {
                if (type.hasPerm((byte) grant.getInt("permval"))) {
                    inGroup.add(grant.getLong("rowkey"));
                }
            }
        }
        Map<Long, String> keys = new LinkedHashMap<>();
        for (Long rowKey : inGroup) {
            StringBuilder key = new StringBuilder();
            for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
                if (dims.get(rowKey).contains(dimension.getNumber())) {
                    key.append('!').append(dimension.getShortNumber());
                }
            }
            keys.put(rowKey, key.toString());
        }
        return keys;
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
