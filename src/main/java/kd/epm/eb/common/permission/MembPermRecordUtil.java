package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.utils.UserUtils;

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
            keys.put(rowKey, dimKey(ModelCacheContext.getOrCreate(modelId), dims.get(rowKey)));
        }
        return keys;
    }

    /** The key of a combination of dimensions: "!" before each short number, in the model's order. */
    private static String dimKey(IModelCacheHelper modelCache, Collection<String> dimNumbers) {
        StringBuilder key = new StringBuilder();
        for (Dimension dimension : modelCache.getDimensionList()) {
            if (dimNumbers.contains(dimension.getNumber())) {
                key.append('!').append(dimension.getShortNumber());
            }
        }
        return key.toString();
    }

    /**
     * The records of the model's permissions (a user's rows on a combination of dimensions, each row
     * the grant of each dimension, in the model's order) of the business model, or of all business
     * models, that grant one of the members (or property values).
     */
    public static List<DimMembPermRecord> getPermRecordByMemberIds(IModelCacheHelper modelCache, Long bizModelId, Set<Long> memberIds) {
        Long modelId = modelCache.getModelobj().getId();
        QFilter filter = new QFilter("model", "=", modelId);
        if (bizModelId != null && bizModelId != 0L) {
            filter.and(new QFilter("bizmodel", "in", new Long[] {0L, bizModelId}));
        }
        Map<Long, List<DynamicObject>> rows = new LinkedHashMap<>();
        Set<Long> hitRows = new HashSet<>();
        for (DynamicObject grant : QueryServiceHelper.query(PERM_ENTITY, "id,user,rowkey,dimension,member,ismember,view,permval",
                filter.toArray(), "rowkey")) {
            rows.computeIfAbsent(grant.getLong("rowkey"), key -> new ArrayList<>()).add(grant);
            if (memberIds.contains(grant.getLong("member"))) {
                hitRows.add(grant.getLong("rowkey"));
            }
        }
        Map<String, DimMembPermRecord> records = new LinkedHashMap<>();
        Set<String> hitRecords = new HashSet<>();
        List<Dimension> dimensions = modelCache.getDimensionList();
        rows.forEach((rowKey, grants) -> {
            grants.sort(Comparator.comparingInt(grant -> dimensions.indexOf(modelCache.getDimension(grant.getString("dimension")))));
            Set<String> dimNumbers = grants.stream().map(grant -> grant.getString("dimension")).collect(Collectors.toCollection(LinkedHashSet::new));
            Long uid = grants.get(0).getLong("user");
            String recordKey = uid + dimKey(modelCache, dimNumbers);
            DimMembPermRecord record = records.computeIfAbsent(recordKey,
                    key -> new DimMembPermRecord(modelId, uid, dimKey(modelCache, dimNumbers), new LinkedHashMap<>()));
            int seq = record.getAllDetailRecords().size();
            DimMembPermDetailRecord[] details = new DimMembPermDetailRecord[grants.size()];
            for (int i = 0; i < details.length; i++) {
                DynamicObject grant = grants.get(i);
                details[i] = new DimMembPermDetailRecord(grant.getLong("id"), grant.getLong("member"), grant.getBoolean("ismember"),
                        (byte) grant.getInt("permval"), grant.getLong("view"), seq);
            }
            record.getAllDetailRecords().put(seq, details);
            if (hitRows.contains(rowKey)) {
                hitRecords.add(recordKey);
            }
        });
        List<DimMembPermRecord> found = new ArrayList<>();
        records.forEach((key, record) -> {
            if (hitRecords.contains(key)) {
                found.add(record);
            }
        });
        return found;
    }

    /** The user's record on the combination joined with another of his (its rows after the other's); the record itself when there is no other. */
    public static DimMembPermRecord getNewRecord(DimMembPermRecord record, DimMembPermRecord oldRecord) {
        if (oldRecord == null) {
            return record;
        }
        Map<Integer, DimMembPermDetailRecord[]> rows = new LinkedHashMap<>(oldRecord.getAllDetailRecords());
        for (DimMembPermDetailRecord[] row : record.getAllDetailRecords().values()) {
            int seq = rows.size();
            for (DimMembPermDetailRecord detail : row) {
                detail.setSeq(seq);
            }
            rows.put(seq, row);
        }
        return new DimMembPermRecord(record.getModelId(), record.getUid(), record.getDimNumsStr(), rows);
    }

    /**
     * The rows of a record as permission rows (a member record a dimension, the row's permission
     * bits), in the order of their seq when sorted; with dropMissing, a row naming a member that its
     * dimension's tree lacks (or a property value the model no longer has) is left out.
     */
    public static List<RowRecord> switchPermRecord(Collection<DimMembPermDetailRecord[]> detailRows, List<MemberTree> dimTrees,
            boolean sorted, MemberPropCache memberPropCache, boolean dropMissing) {
        List<DimMembPermDetailRecord[]> rows = new ArrayList<>(detailRows);
        if (sorted) {
            rows.sort(Comparator.comparingInt(row -> row[0].getSeq()));
        }
        List<RowRecord> rowRecords = new ArrayList<>(rows.size());
        rowLoop:
        for (DimMembPermDetailRecord[] row : rows) {
            List<MemberRecord> memberRecords = new ArrayList<>(row.length);
            for (int i = 0; i < row.length; i++) {
                DimMembPermDetailRecord detail = row[i];
                if (dropMissing && i < dimTrees.size() && (detail.isMember() ? dimTrees.get(i).getMember(detail.getMemberId()) == null
                        : memberPropCache.getPropertyValue(dimTrees.get(i).getDimNum(), detail.getMemberId()) == null)) {
                    continue rowLoop;
                }
                memberRecords.add(new MemberRecord(detail.isMember(), detail.getMemberId(), detail.getViewId()));
            }
            rowRecords.add(new RowRecord(memberRecords, row[0].getPermVal()));
        }
        return rowRecords;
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

    /** The models where the user (himself or through his user groups) holds grants he may give on. */
    public static Set<Long> getModelIdsOnGivePerm(Long userId) {
        Set<Long> modelIds = new LinkedHashSet<>();
        for (DynamicObject grant : QueryServiceHelper.query(PERM_ENTITY, "model,permval", new QFilter("user", "in", owners(userId)).toArray())) {
            if (DimMembPermType.GIVE.hasPerm((byte) grant.getInt("permval"))) {
                modelIds.add(grant.getLong("model"));
            }
        }
        return modelIds;
    }

    /**
     * The keys of the combinations of dimensions on which the user (himself or through his user
     * groups) holds grants he may give on, in the business model (grants to all business models count).
     */
    public static Set<String> getDimShortNumStrOnGivePerm(Long userId, Long modelId, Long bizModelId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("user", "in", owners(userId)));
        if (bizModelId != null && bizModelId != 0L) {
            filter.and(new QFilter("bizmodel", "in", new Long[] {0L, bizModelId}));
        }
        Map<Long, Set<String>> dims = new LinkedHashMap<>();
        for (DynamicObject grant : QueryServiceHelper.query(PERM_ENTITY, "rowkey,dimension,permval", filter.toArray())) {
            if (DimMembPermType.GIVE.hasPerm((byte) grant.getInt("permval"))) {
                dims.computeIfAbsent(grant.getLong("rowkey"), key -> new HashSet<>()).add(grant.getString("dimension"));
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> keys = new LinkedHashSet<>();
        dims.values().forEach(dimNumbers -> keys.add(dimKey(modelCache, dimNumbers)));
        return keys;
    }

    /** The user and his user groups. */
    private static Set<Long> owners(Long userId) {
        Set<Long> owners = new LinkedHashSet<>();
        owners.add(userId);
        owners.addAll(UserUtils.queryAllGroupByUserId(userId));
        return owners;
    }
}
