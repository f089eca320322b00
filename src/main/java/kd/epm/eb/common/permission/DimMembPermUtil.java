package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.MemberContext;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.MemberTree;

/**
 * 维度成员数据权限的辅助方法。受数据权限控制的维度登记在 eb_permcontroldim（体系 model、维度 dimension）。
 */
public class DimMembPermUtil {
    static final String PERM_CONTROL_DIM = "eb_permcontroldim";

    /** 体系中该维度是否受数据权限控制 */
    public static boolean needCheckDataPerm(String dimNumber, Long modelId) {
        if (dimNumber == null || modelId == null) {
            return false;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber));
        return QueryServiceHelper.exists(PERM_CONTROL_DIM, filter.toArray());
    }

    /** The model's dimensions under data permission control, in the model's order. */
    public static List<Dimension> getPermControlDim(Long modelId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(PERM_CONTROL_DIM, "dimension",
                new QFilter("model", "=", modelId).toArray())) {
            ids.add(row.getLong("dimension"));
        }
        List<Dimension> dims = new ArrayList<>();
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (ids.contains(dimension.getId())) {
                dims.add(dimension);
            }
        }
        return dims;
    }

    /**
     * The model's groups of dimensions whose permissions are set together (eb_permdimgroup: model,
     * entryentity: dimgroupname, dimgroup of dimensions). A group's key is "!" before each short
     * number of its dimensions, in the model's order.
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<PermDimGroup> groups = new ArrayList<>();
        for (DynamicObject head : BusinessDataServiceHelper.load("eb_permdimgroup", "model,entryentity",
                new QFilter("model", "=", modelId).toArray())) {
            for (DynamicObject row : head.getDynamicObjectCollection("entryentity")) {
                Set<Long> dimIds = new LinkedHashSet<>();
                if (row.getDynamicObjectCollection("dimgroup") != null) {
                    for (DynamicObject dim : row.getDynamicObjectCollection("dimgroup")) {
                        DynamicObject dimObj = dim.getDynamicObject("fbasedataid");
                        if (dimObj != null) {
                            dimIds.add(dimObj.getLong("id"));
                        }
                    }
                }
                List<BasedataPojo> dims = new ArrayList<>();
                List<String> nums = new ArrayList<>();
                StringBuilder shortStr = new StringBuilder();
                for (Dimension dimension : modelCache.getDimensionList()) {
                    if (dimIds.contains(dimension.getId())) {
                        dims.add(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
                        nums.add(dimension.getNumber());
                        shortStr.append('!').append(dimension.getShortNumber());
                    }
                }
                groups.add(new PermDimGroup(shortStr.toString(), dims, row.getString("dimgroupname"), nums));
            }
        }
        return groups;
    }

    /** The groups of dimensions of the model; they are set for the whole model, so for any of its business models alike. */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        return getPermControlDimGroup(modelId);
    }

    /** The dimension numbers of a group's key ("!" before each short number). */
    public static List<String> getDimNumsByShortStr(String shortStr, IModelCacheHelper modelCache) {
        List<String> nums = new ArrayList<>();
        for (String shortNumber : shortStr.split("!")) {
            if (shortNumber.isEmpty()) {
                continue;
            }
            for (Dimension dimension : modelCache.getDimensionList()) {
                if (shortNumber.equals(dimension.getShortNumber())) {
                    nums.add(dimension.getNumber());
                    break;
                }
            }
        }
        return nums;
    }

    /** The member trees of the dimensions in the views of the business model (the base tree where it has none). */
    public static List<MemberTree> getDimViews(List<String> dimNums, IModelCacheHelper modelCache, Long bizModelId) {
        List<MemberTree> trees = new ArrayList<>();
        for (String dimNum : dimNums) {
            Dimension dimension = modelCache.getDimension(dimNum);
            if (dimension == null) {
                continue;
            }
            Long viewId = bizModelId == null ? null : modelCache.getViewByBusModelAndDimNumber(bizModelId, dimNum);
            trees.add(new MemberTree(dimension, viewId == null ? 0L : viewId));
        }
        return trees;
    }

    /**
     * The members of the dimension that the user may manage in the view; a virtual view's members
     * are its base members, so their permissions are those of the dimension's own tree. Null for no
     * restriction.
     */
    public static Set<Long> getDimManagerHasPermMembIds(long modelId, Long userId, String dimNumber, Long viewId, boolean isVirtual) {
        return DimMembPermHelper.getManagerPermMembIds(dimNumber, modelId, isVirtual ? Long.valueOf(0L) : viewId, userId);
    }

    /**
     * How the row covers the combination (a member of some dimensions of the trees): of each
     * dimension asked, whether the row's member is it, or above it when byExtends and the row extends
     * to the members below, or a property value that it holds.
     */
    public static ContainResult checkRowAndGroupContains(RowRecord row, List<MemberTree> dimTrees, Map<String, PermMemberItem> groupMembers,
            MemberPropCache memberPropCache, boolean byExtends) {
        boolean extend = byExtends && DimMembPermType.DATAPERMEXTENDS.hasPerm(row.getPermVal());
        int asked = 0;
        int matched = 0;
        for (int i = 0; i < dimTrees.size() && i < row.getMemberRecords().size(); i++) {
            PermMemberItem item = groupMembers.get(dimTrees.get(i).getDimNum());
            if (item == null) {
                continue;
            }
            asked++;
            if (rowMembers(row.getMemberRecords().get(i), dimTrees.get(i), extend, memberPropCache).contains(item.getMember().getId())) {
                matched++;
            }
        }
        return new ContainResult(asked, matched);
    }

    /**
     * The members of each dimension that the row's member records give (with those below when
     * containsChild; the others of the tree when containNotDataPerm), of the filter's members only and
     * without the excluded: each dimension's list goes into allMember, the count of their
     * combinations into descartesCount. False when a dimension has none.
     */
    public static boolean selAllDimMember(List<MemberRecord> memberRecords, List<MemberTree> dimTrees, boolean containsChild,
            boolean containNotDataPerm, MemberPropCache memberPropCache, Count descartesCount, List<List<PermMemberItem>> allMember,
            Map<String, Set<Long>> excludeMembers, Map<String, Set<Long>> memberFilter) {
        int count = 1;
        for (int i = 0; i < dimTrees.size() && i < memberRecords.size(); i++) {
            MemberTree tree = dimTrees.get(i);
            Set<Long> ids = rowMembers(memberRecords.get(i), tree, containsChild, memberPropCache);
            List<PermMemberItem> items = new ArrayList<>();
            for (Member member : tree.getDimension().getAllMembers(tree.getViewId())) {
                Set<Long> filter = memberFilter == null ? null : memberFilter.get(tree.getDimNum());
                Set<Long> excluded = excludeMembers == null ? null : excludeMembers.get(tree.getDimNum());
                if (ids.contains(member.getId()) != containNotDataPerm && (filter == null || filter.contains(member.getId()))
                        && (excluded == null || !excluded.contains(member.getId()))) {
                    items.add(new PermMemberItem(true, member));
                }
            }
            if (items.isEmpty()) {
                return false;
            }
            count *= items.size();
            allMember.add(items);
        }
        descartesCount.setCount(count);
        return true;
    }

    /** Walks the combinations of the dimensions' members (one of each list), in order, until the visitor answers false. */
    public static void parseMemberDKRJ(int count, List<MemberTree> dimTrees, List<List<PermMemberItem>> allMember,
            Predicate<MemberContext> visitor) {
        for (int index = 0; index < count; index++) {
            Map<String, PermMemberItem> groupMembers = new HashMap<>(allMember.size());
            int rest = index;
            for (int i = allMember.size() - 1; i >= 0; i--) {
                List<PermMemberItem> members = allMember.get(i);
                groupMembers.put(dimTrees.get(i).getDimNum(), members.get(rest % members.size()));
                rest /= members.size();
            }
            if (!visitor.test(new MemberContext(groupMembers))) {
                return;
            }
        }
    }

    /** The members (ids) that a row's member record gives in the tree: the member (and those below it), or the holders of the property value. */
    private static Set<Long> rowMembers(MemberRecord record, MemberTree tree, boolean withChildren, MemberPropCache memberPropCache) {
        Set<Long> ids = new HashSet<>();
        if (record.isMember()) {
            Member member = tree.getMember(record.getId());
            if (member == null) {
                return ids;
            }
            if (withChildren) {
                member.iterate(below -> ids.add(below.getId()));
            } else {
                ids.add(member.getId());
            }
        } else {
            memberPropCache.getMembersByPropValues(tree.getDimension().getId(), tree.getViewId(), record.getId())
                    .forEach(holder -> ids.add(holder.getId()));
        }
        return ids;
    }
}
