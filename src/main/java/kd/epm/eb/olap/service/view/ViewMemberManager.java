package kd.epm.eb.olap.service.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

/** Members of dimension views (entity eb_viewmember: number, name, view, memberid, parent, level, ...). */
public class ViewMemberManager {

    static final String VIEW_MEMBER_ENTITY = "eb_viewmember";
    /** Resources whose references to a member do not block deleting it from a view that is not the default one. */
    public static final String excludeResourceEnum = "excludeResourceEnum";
    private static final ViewMemberManager INSTANCE = new ViewMemberManager();

    public static ViewMemberManager getInstance() {
        return INSTANCE;
    }

    /** The members of a view with the given numbers, with the given fields. */
    public List<DynamicObject> queryViewMemberByNumber(Long modelId, String dimNumber, Long viewId, List<String> numbers, String fields) {
        QFilter[] filters = {new QFilter("view", "=", viewId), new QFilter("number", "in", numbers)};
        return new ArrayList<>(QueryServiceHelper.query(VIEW_MEMBER_ENTITY, fields == null || fields.isEmpty() ? "id,number" : fields, filters));
    }

    /** Every member of a view, by number. */
    public Map<String, DimensionViewMember> getAllInvViewMember(Long modelId, long viewId) {
        Map<String, DimensionViewMember> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(VIEW_MEMBER_ENTITY, "id,number,name,memberid,parent,longnumber,level,isleaf",
                new QFilter[] {new QFilter("view", "=", viewId)})) {
            result.put(row.getString("number"), toMember(row, viewId, modelId));
        }
        return result;
    }

    /** The id of the view member that stands for a dimension member in a view; null when there is none. */
    public Long getViewMemberByDimMemberId(Long modelId, Long dimensionId, Long viewId, Long memberId) {
        DynamicObject row = QueryServiceHelper.queryOne(VIEW_MEMBER_ENTITY, "id",
            new QFilter[] {new QFilter("view", "=", viewId), new QFilter("memberid", "=", memberId)});
        return row == null ? null : Long.valueOf(row.get("id").toString());
    }

    /** A view member made from a member record, for a view. */
    public DimensionViewMember buildViewMemberByOldMember(DynamicObject member, Long viewId, long modelId, boolean withParent) {
        DimensionViewMember m = toMember(member, viewId, modelId);
        m.setMemberId(Long.valueOf(member.get("id").toString()));
        return m;
    }

    private static DimensionViewMember toMember(DynamicObject row, Long viewId, long modelId) {
        DimensionViewMember m = new DimensionViewMember();
        m.setViewMemberId(row.get("id") == null ? null : Long.valueOf(row.get("id").toString()));
        m.setNumber(row.getString("number"));
        m.setName(row.getString("name"));
        Object memberId = row.get("memberid");
        m.setMemberId(memberId == null ? null : Long.valueOf(memberId.toString()));
        Object parent = row.get("parent");
        if (parent instanceof DynamicObject) {
            parent = ((DynamicObject) parent).get("id");
        }
        m.setParentId(parent == null || parent.toString().isEmpty() ? null : Long.valueOf(parent.toString()));
        m.setLongNumber(row.getString("longnumber"));
        m.setLevel(row.getInt("level"));
        m.setModel(modelId);
        return m;
    }

    /** Saves members into a view (records of eb_viewmember). */
    /**
     * Saves members into a view, and into the dimension's own members those it does not have yet
     * (under the member that the view parent stands for).
     */
    public void insertViewAndDimMember(Long modelId, String dimNumber, Long viewId, List<DimensionViewMember> members) {
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,membermodel",
            new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        String memberEntity = dimension == null ? null : dimension.getString("membermodel");
        List<DynamicObject> records = new ArrayList<>();
        for (DimensionViewMember m : members) {
            // a member of the dimension with the same number (outside this view) is the same member
            DynamicObject same = memberEntity == null ? null : QueryServiceHelper.queryOne(memberEntity, "id", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimension.getLong("id")), new QFilter("number", "=", m.getNumber())});
            if (same != null) {
                m.setMemberId(same.getLong("id"));
            }
            records.add(toRecord(modelId, viewId, m));
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        if (dimension == null) {
            return;
        }
        List<DynamicObject> dimMembers = new ArrayList<>();
        for (DimensionViewMember m : members) {
            if (m.getMemberId() == null || QueryServiceHelper.exists(memberEntity, new QFilter("id", "=", m.getMemberId()).toArray())) {
                continue;
            }
            DynamicObject parentRow = m.getParentId() == null ? null : QueryServiceHelper.queryOne(VIEW_MEMBER_ENTITY, "memberid",
                new QFilter[] {new QFilter("id", "=", m.getParentId())});
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberEntity);
            member.set("id", m.getMemberId());
            member.set("model", modelId);
            member.set("dimension", dimension.getLong("id"));
            member.set("number", m.getNumber());
            member.set("name", m.getName());
            member.set("parent", parentRow == null ? m.getParentId() : parentRow.get("memberid"));
            member.set("longnumber", m.getLongNumber());
            member.set("level", m.getLevel());
            member.set("isleaf", true);
            dimMembers.add(member);
        }
        if (!dimMembers.isEmpty()) {
            SaveServiceHelper.save(dimMembers.toArray(new DynamicObject[0]));
        }
    }

    /** Saves members into a view and gives each with the message of its failure (null when saved). */
    public List<Pair<DimensionViewMember, String>> insertViewMemberToRawView(Long modelId, String dimNumber, Long viewId, String source,
            List<DimensionViewMember> members, Integer startSeq) {
        List<Pair<DimensionViewMember, String>> result = new ArrayList<>();
        int seq = startSeq == null ? 0 : startSeq;
        for (DimensionViewMember m : members) {
            try {
                DynamicObject record = toRecord(modelId, viewId, m);
                record.set("dseq", seq++);
                record.set("membersource", source);
                DynamicObject saved = SaveServiceHelper.save(new DynamicObject[] {record})[0];
                m.setViewMemberId(Long.valueOf(saved.get("id").toString()));
                result.add(Pair.of(m, null));
            } catch (RuntimeException e) {
                result.add(Pair.of(m, e.getMessage()));
            }
        }
        return result;
    }

    private static DynamicObject toRecord(Long modelId, Long viewId, DimensionViewMember m) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(VIEW_MEMBER_ENTITY);
        record.set("model", modelId);
        record.set("view", viewId);
        record.set("number", m.getNumber());
        record.set("name", m.getName());
        record.set("memberid", m.getMemberId());
        record.set("parent", m.getParentId());
        record.set("longnumber", m.getLongNumber());
        record.set("level", m.getLevel());
        return record;
    }

    /** Disables (or enables) view members. */
    public void updateViewMemberDisableOrEnable(Set<Long> viewMemberIds, boolean disable, Long modelId, String dimNumber, Long viewId) {
        if (viewMemberIds == null || viewMemberIds.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(VIEW_MEMBER_ENTITY, "id,disable",
            new QFilter[] {new QFilter("id", "in", viewMemberIds)});
        for (DynamicObject row : rows) {
            row.set("disable", disable ? "1" : "0");
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * Deletes a member of the model's dimension (the dimension's member entity, epm_dimension.membermodel)
     * with its descendants, and the view members that show them; the numbers deleted.
     */
    public Set<String> deleteDimMember(Long modelId, String dimNumber, Long memberId) {
        Set<String> numbers = new LinkedHashSet<>();
        QFilter byModel = new QFilter("model", "=", modelId);
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "membermodel", new QFilter[] {byModel, new QFilter("number", "=", dimNumber)});
        String entity = dim == null || dim.getString("membermodel") == null ? SysDimensionEnum.getMemberTreemodelByNumber(dimNumber)
                : dim.getString("membermodel");
        List<Long> memberIds = new ArrayList<>();
        collect(entity, "parent", memberId, numbers, memberIds);
        if (!memberIds.isEmpty()) {
            DeleteServiceHelper.delete(VIEW_MEMBER_ENTITY, new QFilter[] {byModel, new QFilter("memberid", "in", memberIds)});
            DeleteServiceHelper.delete(entity, new QFilter[] {byModel, new QFilter("id", "in", memberIds)});
        }
        return numbers;
    }

    /** Deletes the view member of a dimension member from a view, with its descendants in the view; the numbers deleted. */
    public Set<String> deleteViewMember(Long modelId, String dimNumber, Long viewId, Long memberId) {
        Set<String> numbers = new LinkedHashSet<>();
        Long viewMemberId = getViewMemberByDimMemberId(modelId, null, viewId, memberId);
        if (viewMemberId == null) {
            return numbers;
        }
        List<Long> ids = new ArrayList<>();
        collect(VIEW_MEMBER_ENTITY, "parent", viewMemberId, numbers, ids);
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(VIEW_MEMBER_ENTITY, new QFilter[] {new QFilter("id", "in", ids)});
        }
        return numbers;
    }

    /**
     * After the order of the parent's children changed in a view: the members of other views that
     * refer to them (refview the view, the same dimension member) take their new sort positions.
     */
    public void syncViewMemberDeq(Long modelId, String dimNumber, Long viewId, DynamicObject parent) {
        if (parent == null) {
            return;
        }
        syncRefMembers(modelId, viewId, QueryServiceHelper.query(VIEW_MEMBER_ENTITY, "id,memberid,dseq,parent.memberid",
                new QFilter[] {new QFilter("view", "=", viewId), new QFilter("parent", "=", parent.getLong("id"))}), false);
    }

    /**
     * After members moved in a view: the members of other views that refer to them (refview the
     * view) take their sort positions and, where that view holds the new parent, their parent.
     * Only the members with the given dimension member ids, or all the view's when none are given.
     */
    public void syncViewMember(Long modelId, String dimNumber, Long viewId, Set<Long> memberIds) {
        QFilter filter = new QFilter("view", "=", viewId);
        if (memberIds != null) {
            filter.and("memberid", "in", memberIds);
        }
        syncRefMembers(modelId, viewId, QueryServiceHelper.query(VIEW_MEMBER_ENTITY, "id,memberid,dseq,parent.memberid",
                filter.toArray()), true);
    }

    private static void syncRefMembers(Long modelId, Long viewId, List<DynamicObject> sources, boolean withParent) {
        Map<Long, DynamicObject> byMember = new LinkedHashMap<>();
        for (DynamicObject source : sources) {
            byMember.put(source.getLong("memberid"), source);
        }
        if (byMember.isEmpty()) {
            return;
        }
        DynamicObject[] refs = BusinessDataServiceHelper.load(VIEW_MEMBER_ENTITY, "id,view,memberid,dseq,parent,level,longnumber,number",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("refview", "=", viewId),
                        new QFilter("memberid", "in", new ArrayList<>(byMember.keySet()))});
        for (DynamicObject ref : refs) {
            DynamicObject source = byMember.get(ref.getLong("memberid"));
            ref.set("dseq", source.getInt("dseq"));
            if (!withParent) {
                continue;
            }
            DynamicObject parent = QueryServiceHelper.queryOne(VIEW_MEMBER_ENTITY, "id,level,longnumber", new QFilter[] {
                    new QFilter("view", "=", ref.getLong("view")), new QFilter("memberid", "=", source.getLong("parent.memberid"))});
            if (parent != null) {
                ref.set("parent", parent.getLong("id"));
                ref.set("level", parent.getInt("level") + 1);
                ref.set("longnumber", parent.getString("longnumber") + "!" + ref.getString("number"));
            }
        }
        if (refs.length > 0) {
            SaveServiceHelper.save(refs);
        }
    }

    /** The member and its descendants (by parent): numbers and ids. */
    private static void collect(String entity, String parentField, Long id, Set<String> numbers, List<Long> ids) {
        DynamicObject self = QueryServiceHelper.queryOne(entity, "id,number", new QFilter[] {new QFilter("id", "=", id)});
        if (self == null) {
            return;
        }
        numbers.add(self.getString("number"));
        ids.add(id);
        for (DynamicObject child : QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter(parentField, "=", id)})) {
            collect(entity, parentField, Long.valueOf(child.get("id").toString()), numbers, ids);
        }
    }
}
