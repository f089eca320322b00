/*
 * Moves a batch of dimension members, or a view's rows of them, to new parents and rewrites the
 * tree data that depends on the parent. beforeAction stops on an empty map, a missing member
 * entity or a member mapped to itself. doAction then loads every row of the dimension (and view)
 * and sets all new parents in memory. It refuses a move under a member's own subtree, recomputes
 * long numbers and levels down each moved subtree, marks old parents left without children as
 * leaves, and saves the changed rows in one call.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * Moves members to new parents in one go (member id to new parent id; in a view the view's rows of
 * those members): each moved member, and the
 * members under it, get the new parent's long number and level; the new parents are no longer
 * leaves, and an old parent left without children becomes one.
 */
public class MoveBatchMoveAction extends BaseOperationAction {
    /**
     * Joins a parent's long number to a child's number: a child numbered C under a parent with
     * long number A!B gets A!B!C.
     */
    private static final String SEPARATOR = "!";
    private static final String VIEW_MEMBER = "eb_viewmember";

    /**
     * Keys are the member ids to move and values the member ids of their new parents; a null map
     * given to the setter becomes an empty one, which beforeAction refuses.
     */
    private Map<Long, Long> memberParentMap = new HashMap<>(16);

    public MoveBatchMoveAction(IFormView view, IFormPlugin plugin, IDataModel dataModel, IPageCache pageCache,
            DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    public void setMemberParentMap(Map<Long, Long> memberParentMap) {
        this.memberParentMap = memberParentMap == null ? new HashMap<>(16) : memberParentMap;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Stops without an error message when there is nothing to move or no member entity to
        // load.
        if (memberParentMap.isEmpty() || getMemberModel(getDimInfo()) == null) {
            setBeforeAction(false);
            return;
        }
        // Only direct self-moves are caught here; a move under one of the member's own descendants
        // needs the loaded tree and is checked in doAction.
        for (Map.Entry<Long, Long> entry : memberParentMap.entrySet()) {
            if (entry.getKey().equals(entry.getValue())) {
                dealError(ResManager.loadKDString("成员不能移动到自身下。", "MoveBatchMoveAction_1", "epm-eb-formplugin"));
                setBeforeAction(false);
                return;
            }
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        String entity = getMemberModel(getDimInfo());
        Long modelId = getDimInfo().getModelId();
        // a view's rows stand for the dimension's members: the map names them by member id
        boolean isView = VIEW_MEMBER.equals(entity);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("dimension", "=", getDimInfo().getDimensionId()));
        if (isView) {
            filters.add(new QFilter("view", "=", getDimInfo().getViewId()));
        }
        // All rows of the dimension are loaded, not just the moved ones, because descendants and
        // the old parents' remaining children must be found among them.
        DynamicObject[] members = BusinessDataServiceHelper.load(entity, "id,number,parent,level,longnumber,isleaf,memberid",
                filters.toArray(new QFilter[0]));
        // byId finds rows by their own id, which is what the parent field holds; byMember finds
        // them by the member id the map uses, which differs from the row id only in a view.
        Map<Long, DynamicObject> byId = new HashMap<>(members.length);
        Map<Long, DynamicObject> byMember = new HashMap<>(members.length);
        for (DynamicObject member : members) {
            byId.put(member.getLong("id"), member);
            byMember.put(isView ? member.getLong("memberid") : member.getLong("id"), member);
        }
        Set<Long> oldParents = new HashSet<>(16);
        Set<DynamicObject> changed = new HashSet<>(16);
        for (Map.Entry<Long, Long> entry : memberParentMap.entrySet()) {
            DynamicObject member = byMember.get(entry.getKey());
            DynamicObject parent = byMember.get(entry.getValue());
            // A member or parent not among the loaded rows is skipped without an error.
            if (member == null || parent == null) {
                continue;
            }
            // The old parent is read before the parent field is overwritten, so it can be checked
            // for remaining children once every move is applied.
            oldParents.add(parentId(member));
            member.set("parent", parent.getLong("id"));
            parent.set("isleaf", Boolean.FALSE);
            changed.add(parent);
        }
        // every new parent is set first: the check and the long numbers go by the tree that the whole map makes
        for (Map.Entry<Long, Long> entry : memberParentMap.entrySet()) {
            DynamicObject member = byMember.get(entry.getKey());
            DynamicObject parent = byMember.get(entry.getValue());
            if (member == null || parent == null) {
                continue;
            }
            // Walks up from the new parent through the already updated parents; reaching the moved
            // member would make a cycle. Returning here skips the save, so nothing of the batch is
            // written.
            if (isUnder(parent, member.getLong("id"), byId)) {
                dealError(ResManager.loadKDString("成员不能移动到自身下。", "MoveBatchMoveAction_1", "epm-eb-formplugin"));
                return;
            }
            relocate(member, parent, byId, changed);
        }
        // An old parent becomes a leaf only if no loaded row still names it as parent after all
        // moves; one that received another moved member stays a branch.
        for (Long oldParent : oldParents) {
            DynamicObject parent = byId.get(oldParent);
            if (parent != null && byId.values().stream().noneMatch(m -> oldParent.equals(parentId(m)))) {
                parent.set("isleaf", Boolean.TRUE);
                changed.add(parent);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // The first count is of map entries, skipped ones included.
        getStats().addInfo("batch-move " + memberParentMap.size() + " members, " + changed.size() + " saved.");
    }

    /** Gives the member (under the parent) and its descendants their long number and level. */
    private void relocate(DynamicObject member, DynamicObject parent, Map<Long, DynamicObject> byId,
            Set<DynamicObject> changed) {
        // Example: under a parent at level 2 with long number A!B, member X becomes level 3 with
        // A!B!X, and its child Y then becomes level 4 with A!B!X!Y.
        member.set("longnumber", parent.getString("longnumber") + SEPARATOR + member.getString("number"));
        member.set("level", parent.getInt("level") + 1);
        changed.add(member);
        Long id = member.getLong("id");
        // Children are found by scanning every loaded row for one whose parent is this member,
        // then each is relocated under it in turn.
        List<DynamicObject> children = new ArrayList<>();
        for (DynamicObject item : byId.values()) {
            if (id.equals(parentId(item))) {
                children.add(item);
            }
        }
        for (DynamicObject child : children) {
            relocate(child, member, byId, changed);
        }
    }

    /** Whether the row is the member itself or lies under it. */
    private static boolean isUnder(DynamicObject row, Long memberId, Map<Long, DynamicObject> byId) {
        Set<Long> seen = new HashSet<>(16);
        DynamicObject current = row;
        // seen ends the walk if the parent chain loops back on itself; a chain reaching a parent
        // id not among the loaded rows ends with false.
        while (current != null && seen.add(current.getLong("id"))) {
            if (memberId.equals(current.getLong("id"))) {
                return true;
            }
            current = byId.get(parentId(current));
        }
        return false;
    }

    private static Long parentId(DynamicObject member) {
        // The parent field may hold a loaded reference object or a plain id value; a missing
        // parent gives 0.
        Object parent = member.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        }
        return parent == null ? 0L : Long.valueOf(parent.toString());
    }
}
