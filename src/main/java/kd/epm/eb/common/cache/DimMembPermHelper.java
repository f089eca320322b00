package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MembPermInfo;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Members' permissions of a user. A grant is a row of eb_dimmembperm (model, bizmodel: 0 for all
 * business models, user: a user or a user group, rowkey: the grants of one combination of dimensions
 * share it, dimension: the dimension's number, member, ismember, view, permval: the bits of
 * {@link DimMembPermType}). Only the dimensions registered in eb_permcontroldim are controlled; a
 * model's managers have every permission. Null answers mean "no restriction".
 */
public class DimMembPermHelper {
    static final String PERM_ENTITY = "eb_dimmembperm";

    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType permType, boolean withChildren) {
        return permMembIds(dimNumber, modelId, bizModelId, viewId, UserUtils.getUserId(), permType, withChildren, null);
    }

    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            boolean withChildren) {
        return getPermMembIds(dimNumber, modelId, bizModelId, viewId, DimMembPermType.READ, withChildren);
    }

    /** The numbers of the permitted members; null for no restriction. */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType permType, boolean withChildren) {
        Set<Long> ids = getPermMembIds(dimNumber, modelId, bizModelId, viewId, permType, withChildren);
        if (ids == null) {
            return null;
        }
        Set<String> numbers = new LinkedHashSet<>();
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber),
                    "number", new QFilter("id", "in", ids).toArray())) {
                numbers.add(row.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * The permitted members of the dimension where the grant's other dimensions of the combination
     * hold one of the current members (currMembers: dimension number to member ids).
     */
    public static Set<Long> getPermMembIdsByGroup(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            Map<String, Set<Long>> currMembers, DimMembPermType permType) {
        return permMembIds(dimNumber, modelId, bizModelId, viewId, UserUtils.getUserId(), permType, true, currMembers);
    }

    /** The members (of the view, with the members below them) that the user may manage; null for no restriction. */
    public static Set<Long> getManagerPermMembIds(String dimNumber, Long modelId, Long viewId, Long userId) {
        return permMembIds(dimNumber, modelId, 0L, viewId, userId, DimMembPermType.MANAGER, true, null);
    }

    /** Whether the user may manage the member (add under it, delete it...). */
    public static boolean hasManagerPerm(Long memberId, Long viewId, Long dimensionId, Long userId, Long modelId) {
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "number", new QFilter("id", "=", dimensionId).toArray());
        if (dim == null) {
            return true;
        }
        Set<Long> ids = permMembIds(dim.getString("number"), modelId, 0L, viewId, userId, DimMembPermType.MANAGER, true, null);
        return ids == null || ids.contains(memberId);
    }

    /** The other dimensions grouped with the dimension for permissions (eb_permdimgroup), itself included. */
    public static Set<String> getRefDimGroupNums(Long modelId, String dimNumber) {
        Set<String> nums = new LinkedHashSet<>();
        for (DynamicObject head : BusinessDataServiceHelper.load("eb_permdimgroup", "model,entryentity",
                new QFilter("model", "=", modelId).toArray())) {
            for (DynamicObject row : head.getDynamicObjectCollection("entryentity")) {
                Set<String> group = new LinkedHashSet<>();
                if (row.getDynamicObjectCollection("dimgroup") == null) {
                    continue;
                }
                for (DynamicObject dim : row.getDynamicObjectCollection("dimgroup")) {
                    DynamicObject dimObj = dim.getDynamicObject("fbasedataid");
                    if (dimObj != null) {
                        group.add(dimObj.getString("number"));
                    }
                }
                if (group.contains(dimNumber)) {
                    nums.addAll(group);
                }
            }
        }
        return nums;
    }

    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNumbers,
            Long userId, DimMembPermType permType) {
        return getPermChecker(modelId, bizModelId, dimNumbers, false, userId, permType);
    }

    /** A checker of member combinations of the dimensions; giveOnly: only grants the user may pass on. */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNumbers,
            boolean giveOnly, Long userId, DimMembPermType permType) {
        Set<String> controlled = new LinkedHashSet<>();
        if (!ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            for (String dim : dimNumbers) {
                if (DimMembPermUtil.needCheckDataPerm(dim, modelId)) {
                    controlled.add(dim);
                }
            }
        }
        Map<Long, Map<String, Set<Long>>> rows = new LinkedHashMap<>();
        if (!controlled.isEmpty()) {
            for (DynamicObject grant : grants(modelId, bizModelId, null, userId, controlled)) {
                byte val = (byte) grant.getInt("permval");
                if (!permType.hasPerm(val) || (giveOnly && !DimMembPermType.GIVE.hasPerm(val))) {
                    continue;
                }
                String dim = grant.getString("dimension");
                rows.computeIfAbsent(grant.getLong("rowkey"), k -> new HashMap<>())
                        .computeIfAbsent(dim, k -> new LinkedHashSet<>())
                        .addAll(withChildren(dim, grant, permType));
            }
        }
        return new DimMemberPermChecker(controlled, new ArrayList<>(rows.values()));
    }

    /**
     * Reads the user's granted rows that hold every one of the permission types and lie within the
     * dimensions (exactDims: on exactly them); withGroups: his user groups' grants too; memberFilter
     * (dimension number to member ids, may be null): only rows whose member of such a dimension is
     * among them. True, without reading, when the user has every permission on them (a model
     * manager, or none of the dimensions is controlled).
     */
    public static boolean readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNumbers, Long userId, List<DimMembPermType> permTypes,
            boolean exactDims, boolean withGroups, Map<String, Set<Long>> memberFilter, Consumer<MembPermInfo> visitor) {
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)
                || dimNumbers.stream().noneMatch(dim -> DimMembPermUtil.needCheckDataPerm(dim, modelId))) {
            return true;
        }
        Map<Long, List<DynamicObject>> rows = new LinkedHashMap<>();
        for (DynamicObject grant : grants(modelId, bizModelId, null, userId, null)) {
            if (withGroups || userId.equals(grant.getLong("user"))) {
                rows.computeIfAbsent(grant.getLong("rowkey"), k -> new ArrayList<>()).add(grant);
            }
        }
        rowLoop:
        for (List<DynamicObject> row : rows.values()) {
            byte val = (byte) row.get(0).getInt("permval");
            Map<String, MemberItem> group = new LinkedHashMap<>();
            for (DynamicObject grant : row) {
                String dim = grant.getString("dimension");
                Set<Long> filter = memberFilter == null ? null : memberFilter.get(dim);
                if (!dimNumbers.contains(dim) || (filter != null && !filter.contains(grant.getLong("member")))) {
                    continue rowLoop;
                }
                group.put(dim, new MemberItem(grant.getBoolean("ismember"), grant.getLong("member")));
            }
            if ((exactDims && group.size() != dimNumbers.size()) || permTypes.stream().anyMatch(type -> !type.hasPerm(val))) {
                continue;
            }
            visitor.accept(new MembPermInfo(group, val));
        }
        return false;
    }

    static Set<Long> permMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId, Long userId,
            DimMembPermType permType, boolean withChildren, Map<String, Set<Long>> currMembers) {
        if (!DimMembPermUtil.needCheckDataPerm(dimNumber, modelId)
                || ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            return null;
        }
        List<DynamicObject> all = grants(modelId, bizModelId, null, userId, null);
        Map<Long, List<DynamicObject>> byRow = new LinkedHashMap<>();
        for (DynamicObject grant : all) {
            byRow.computeIfAbsent(grant.getLong("rowkey"), k -> new ArrayList<>()).add(grant);
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (List<DynamicObject> row : byRow.values()) {
            if (currMembers != null && !rowMatches(row, dimNumber, currMembers)) {
                continue;
            }
            for (DynamicObject grant : row) {
                if (!dimNumber.equals(grant.getString("dimension")) || !permType.hasPerm((byte) grant.getInt("permval"))) {
                    continue;
                }
                long view = grant.getLong("view");
                if (viewId != null && viewId != 0L && view != 0L && view != viewId) {
                    continue;
                }
                if (withChildren) {
                    ids.addAll(withChildren(dimNumber, grant, permType));
                } else {
                    ids.add(grant.getLong("member"));
                }
            }
        }
        return ids;
    }

    private static boolean rowMatches(List<DynamicObject> row, String dimNumber, Map<String, Set<Long>> currMembers) {
        for (DynamicObject grant : row) {
            String dim = grant.getString("dimension");
            Set<Long> current = currMembers.get(dim);
            if (!dimNumber.equals(dim) && current != null && !current.contains(grant.getLong("member"))) {
                return false;
            }
        }
        return true;
    }

    /** The grants of the user and his groups; of the dimensions if given. */
    private static List<DynamicObject> grants(Long modelId, Long bizModelId, Long viewId, Long userId, Collection<String> dims) {
        Set<Long> owners = new LinkedHashSet<>();
        owners.add(userId);
        owners.addAll(UserUtils.queryAllGroupByUserId(userId));
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("user", "in", owners));
        if (bizModelId != null && bizModelId != 0L) {
            filter.and(new QFilter("bizmodel", "in", new Long[] {0L, bizModelId}));
        }
        if (dims != null) {
            filter.and(new QFilter("dimension", "in", dims));
        }
        return new ArrayList<>(QueryServiceHelper.query(PERM_ENTITY,
                "user,rowkey,dimension,member,ismember,view,permval", filter.toArray()));
    }

    /** The granted member, and the members under it when the grant extends to them. */
    private static Set<Long> withChildren(String dimNumber, DynamicObject grant, DimMembPermType permType) {
        Set<Long> ids = new LinkedHashSet<>();
        long memberId = grant.getLong("member");
        ids.add(memberId);
        byte val = (byte) grant.getInt("permval");
        boolean extend = permType.isDataPerm() ? DimMembPermType.DATAPERMEXTENDS.hasPerm(val) : true;
        if (!extend || !grant.getBoolean("ismember")) {
            return ids;
        }
        String entity = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        DynamicObject member = QueryServiceHelper.queryOne(entity, "longnumber", new QFilter("id", "=", memberId).toArray());
        if (member != null && member.getString("longnumber") != null) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id",
                    new QFilter("longnumber", "like", member.getString("longnumber") + "!%").toArray())) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
}
