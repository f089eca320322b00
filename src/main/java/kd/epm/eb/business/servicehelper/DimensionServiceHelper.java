package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;

/**
 * Queries and small updates on dimensions (epm_dimension), their views (eb_dimensionview) and
 * their members (the member entity named by the dimension's membermodel, or eb_viewmember).
 */
public class DimensionServiceHelper {
    /** Storage type of a member that shares another member's data. */
    static final String STORAGE_SHARE = "3";

    private DimensionServiceHelper() {
    }

    /** The next sort position under a parent: one more than its children's highest. */
    public static int getDSeq(Long parentId, String memberEntity) {
        int max = 0;
        for (DynamicObject child : QueryServiceHelper.query(memberEntity, "dseq", new QFilter("parent", "=", parentId).toArray())) {
            max = Math.max(max, child.getInt("dseq"));
        }
        return max + 1;
    }

    /** The next sort position under a parent in a view. */
    public static int getDSeq(Long parentId, String memberEntity, Long viewId) {
        int max = 0;
        QFilter filter = new QFilter("parent", "=", parentId);
        if (viewId != null && viewId != 0L) {
            filter.and("view", "=", viewId);
        }
        for (DynamicObject child : QueryServiceHelper.query(memberEntity, "dseq", filter.toArray())) {
            max = Math.max(max, child.getInt("dseq"));
        }
        return max + 1;
    }

    /** The user-defined (non-system) dimensions of the model, by sort position. */
    public static List<DynamicObject> getUserDefineDimensionList(Long modelId, boolean onlyEnabled) {
        QFilter filter = new QFilter("model", "=", modelId).and("issysdimension", "=", false);
        if (onlyEnabled) {
            filter.and("enable", "!=", "0");
        }
        return new ArrayList<>(QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,membermodel,dseq", filter.toArray(), "dseq"));
    }

    /** The numbers of the accounts that belong to a data set. */
    public static Collection<String> getAccountByDataset(long modelId, Long datasetId) {
        Set<String> numbers = new LinkedHashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and("dataset", "=", datasetId);
        for (DynamicObject account : QueryServiceHelper.query("epm_accountmembertree", "number", filter.toArray(), "dseq")) {
            numbers.add(account.getString("number"));
        }
        return numbers;
    }

    /** The shared members of the dimension as tree nodes, grouped by parent id. */
    public static Map<String, List<TreeNode>> queryShareMemberGroupByParentId(long modelId, long dimensionId, String fields) {
        Map<String, List<TreeNode>> result = new HashMap<>(16);
        String memberEntity = memberEntityOf(dimensionId);
        if (memberEntity == null) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId)
                .and("storagetype", "=", STORAGE_SHARE);
        for (DynamicObject member : QueryServiceHelper.query(memberEntity, fields, filter.toArray(), "dseq")) {
            String parentId = member.getString("parent");
            TreeNode node = new TreeNode(parentId, member.getString("id"), member.getString("name"));
            node.setData(member);
            result.computeIfAbsent(parentId, k -> new ArrayList<>()).add(node);
        }
        return result;
    }

    /** The views of the dimension. */
    public static List<DynamicObject> queryAllView(long modelId, long dimensionId, String fields) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId);
        return new ArrayList<>(QueryServiceHelper.query("eb_dimensionview", fields, filter.toArray(), "number"));
    }

    /** The dimensions of the model, by sort position. */
    public static List<DynamicObject> queryAllDim(Long modelId, String fields) {
        return new ArrayList<>(QueryServiceHelper.query("epm_dimension", fields,
                new QFilter("model", "=", modelId).toArray(), "dseq"));
    }

    /** The member with the number in the model; null when there is none. */
    public static DynamicObject queryMemberIdByNumber(String memberEntity, long modelId, String number) {
        return QueryServiceHelper.queryOne(memberEntity, "id,number,name,parent,level,longnumber",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    /** Sets isleaf on each parent from whether it still has children. */
    public static void updateIsLeafByParentId(Long[] parentIds, long modelId, long dimensionId, String memberEntity) {
        List<DynamicObject> changed = new ArrayList<>(parentIds.length);
        for (Long parentId : parentIds) {
            if (parentId == null || parentId == 0L) {
                continue;
            }
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, memberEntity, "id,isleaf");
            if (parent == null) {
                continue;
            }
            boolean leaf = !QueryServiceHelper.exists(memberEntity, new QFilter("parent", "=", parentId)
                    .and("model", "=", modelId).and("dimension", "=", dimensionId).toArray());
            if (parent.getBoolean("isleaf") != leaf) {
                parent.set("isleaf", leaf);
                changed.add(parent);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** The children of a member, by sort position. */
    public static List<DynamicObject> queryChildren(String fields, Long parentId, String memberEntity) {
        return new ArrayList<>(QueryServiceHelper.query(memberEntity, fields,
                new QFilter("parent", "=", parentId).toArray(), "dseq"));
    }

    /** The dimensions of the model with the given ids. */
    public static DynamicObjectCollection queryDimensionByIds(Long modelId, Long[] dimensionIds, String fields) {
        return QueryServiceHelper.query("epm_dimension", fields,
                new QFilter("model", "=", modelId).and("id", "in", dimensionIds).toArray(), "dseq");
    }

    /**
     * A new member of the currency dimension (epm_currencymembertree) under the parent: its number
     * and name, long number and level from the parent, the source and sort position given; a leaf,
     * enabled, not saved yet.
     */
    public static DynamicObject createCurrencyMember(long modelId, long dimensionId, String number, String name, Long parentId,
            MemberSourceEnum source, int seq) {
        String entity = "epm_currencymembertree";
        DynamicObject parent = QueryServiceHelper.queryOne(entity, "id,longnumber,level", new QFilter("id", "=", parentId).toArray());
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        member.set("number", number);
        member.set("name", name);
        member.set("parent", parentId);
        member.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        member.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        member.set("membersource", source.getIndex());
        member.set("dseq", seq);
        member.set("isleaf", Boolean.TRUE);
        member.set("enable", "1");
        return member;
    }

    /** Fills the audit fields of a new member. */
    public static void initDimensionDyObject(DynamicObject member, DynamicObject user, Date time) {
        member.set("creator", user);
        member.set("modifier", user);
        member.set("createtime", time);
        member.set("modifytime", time);
    }

    /** The ids of the members in a view. */
    public static List<Long> getViewMemberIds(Long modelId, Long viewId) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject member : QueryServiceHelper.query("eb_viewmember", "id",
                new QFilter("model", "=", modelId).and("view", "=", viewId).toArray(), "dseq")) {
            ids.add(member.getLong("id"));
        }
        return ids;
    }

    /**
     * The ids of all members below a member (in a view when viewId is set), with the member
     * itself when includeSelf.
     */
    public static Set<Long> getAllChildrenId(String memberEntity, Long modelId, Long dimensionId, Long viewId,
            Long memberId, boolean includeSelf) {
        boolean inView = viewId != null && viewId != 0L;
        String entity = inView ? "eb_viewmember" : memberEntity;
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId);
        if (inView) {
            filter.and("view", "=", viewId);
        }
        Map<Long, List<Long>> children = new HashMap<>(64);
        for (DynamicObject member : QueryServiceHelper.query(entity, "id,parent", filter.toArray())) {
            children.computeIfAbsent(member.getLong("parent"), k -> new ArrayList<>()).add(member.getLong("id"));
        }
        Set<Long> result = new HashSet<>(16);
        List<Long> todo = new ArrayList<>(children.getOrDefault(memberId, new ArrayList<>()));
        while (!todo.isEmpty()) {
            Long id = todo.remove(todo.size() - 1);
            if (result.add(id)) {
                todo.addAll(children.getOrDefault(id, new ArrayList<>()));
            }
        }
        if (includeSelf) {
            result.add(memberId);
        }
        return result;
    }

    static String memberEntityOf(long dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "membermodel", new QFilter("id", "=", dimensionId).toArray());
        return dim == null ? null : dim.getString("membermodel");
    }

    /**
     * The text of a member range in an F7 field: each condition's member (by id, or by number) or
     * property value (by id, in eb_custompropertyvalue), its name followed by its range's name when
     * the range is not the member alone; the conditions joined by ",".
     */
    public static <T> String buildRangeF7ShowStr(Dimension dimension, List<T> conditions, Function<T, Object> memberKey,
                                                 Function<T, String> scope, Long viewId, IModelCacheHelper modelCacheHelper) {
        if (dimension == null || conditions == null) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        for (T condition : conditions) {
            Object key = memberKey.apply(condition);
            Member member = key instanceof Long
                    ? modelCacheHelper.getMember(dimension.getNumber(), viewId, (Long) key)
                    : modelCacheHelper.getMember(dimension.getNumber(), viewId, key == null ? null : key.toString());
            String name;
            if (member != null) {
                name = member.getName();
            } else if (key instanceof Long) {
                DynamicObject value = QueryServiceHelper.queryOne("eb_custompropertyvalue", "name",
                        new QFilter("id", "=", key).toArray());
                name = value == null ? String.valueOf(key) : value.getString("name");
            } else {
                name = key == null ? "" : key.toString();
            }
            RangeEnum range = RangeEnum.getRangeByVal(scope.apply(condition));
            texts.add(range == null || range.getIndex() == RangeEnum.ONLY.getIndex() ? name : name + range.getName());
        }
        return String.join(",", texts);
    }
}
