package kd.epm.eb.olap.service.view;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.olap.service.view.bean.DimensionView;

/** Views of dimensions (entity eb_dimensionview) and their groups: views of one group share their members. */
public class ViewGroupManager {

    static final String VIEW_ENTITY = "eb_dimensionview";
    private static final ViewGroupManager INSTANCE = new ViewGroupManager();

    public static ViewGroupManager getInstance() {
        return INSTANCE;
    }

    /** The views of a dimension of a model. */
    public DynamicObjectCollection getViewByDimensionId(Long modelId, Long dimensionId) {
        return QueryServiceHelper.query(VIEW_ENTITY, "id,number,name,dimension.id,viewgroup.id",
            new QFilter[] {new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)});
    }

    /** The group of a view (one id, or none). */
    public Set<Long> getViewGroupIdByViewId(Long viewId) {
        Set<Long> groups = new LinkedHashSet<>();
        if (viewId == null) {
            return groups;
        }
        for (DynamicObject v : QueryServiceHelper.query(VIEW_ENTITY, "id,viewgroup.id", new QFilter[] {new QFilter("id", "=", viewId)})) {
            Object group = v.get("viewgroup.id");
            if (group != null) {
                groups.add(Long.valueOf(group.toString()));
            }
        }
        return groups;
    }

    /** The views of the groups. */
    public Set<Long> getAllViewByGroupId(List<Long> groupIds) {
        Set<Long> views = new LinkedHashSet<>();
        if (groupIds == null || groupIds.isEmpty()) {
            return views;
        }
        for (DynamicObject v : QueryServiceHelper.query(VIEW_ENTITY, "id", new QFilter[] {new QFilter("viewgroup", "in", groupIds)})) {
            views.add(Long.valueOf(v.get("id").toString()));
        }
        return views;
    }

    /** The views of the group of a view (the view itself included). */
    public Set<Long> getViewsByViewId(Long viewId) {
        Set<Long> views = getAllViewByGroupId(new ArrayList<>(getViewGroupIdByViewId(viewId)));
        if (viewId != null) {
            views.add(viewId);
        }
        return views;
    }

    /** Whether two views are in different groups (a view without a group is a group of its own). */
    public boolean isCrossGroup(String sourceViewId, Long targetViewId) {
        if (sourceViewId == null || sourceViewId.isEmpty() || targetViewId == null) {
            return true;
        }
        Long source = Long.valueOf(sourceViewId);
        if (source.equals(targetViewId)) {
            return false;
        }
        Set<Long> sourceGroups = getViewGroupIdByViewId(source);
        Set<Long> targetGroups = getViewGroupIdByViewId(targetViewId);
        return sourceGroups.isEmpty() || targetGroups.isEmpty() || !Objects.equals(sourceGroups, targetGroups);
    }

    /** Whether the view is a view of the entity (organization) dimension. */
    public boolean isOrganization(String viewId) {
        if (viewId == null || viewId.isEmpty()) {
            return false;
        }
        DynamicObject v = QueryServiceHelper.queryOne(VIEW_ENTITY, "id,dimension.number", new QFilter[] {new QFilter("id", "=", Long.valueOf(viewId))});
        return v != null && SysDimensionEnum.Entity.getNumber().equals(v.getString("dimension.number"));
    }

    /** Saves the view (a new record when it has no id yet); the view gets its id. */
    public void saveView(DimensionView view) {
        DynamicObject record = view.getId() == null ? null : BusinessDataServiceHelper.loadSingle(view.getId(), VIEW_ENTITY);
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(VIEW_ENTITY);
        }
        record.set("number", view.getNumber());
        record.set("name", view.getName());
        record.set("description", view.getDescription());
        record.set("model", view.getModelId());
        record.set("dimension", view.getDimensionId());
        record.set("viewgroup", view.getViewGroupId());
        DynamicObject saved = SaveServiceHelper.save(new DynamicObject[] {record})[0];
        view.setId(Long.valueOf(saved.get("id").toString()));
    }

    /** Saves a new view as the first of its own group (the group takes the view's id). */
    public void initDefaultView(DimensionView view) {
        saveView(view);
        if (view.getViewGroupId() == null) {
            view.setViewGroupId(view.getId());
            saveView(view);
        }
    }

    /** Deletes views of a dimension. */
    public void deleteViews(Long modelId, String dimNumber, List<Long> viewIds) {
        if (viewIds != null && !viewIds.isEmpty()) {
            DeleteServiceHelper.delete(VIEW_ENTITY, new QFilter[] {new QFilter("model", "=", modelId), new QFilter("id", "in", viewIds)});
        }
    }

    /** Deletes the views of groups of a dimension. */
    public void deleteViewGroup(Long modelId, String dimNumber, List<Long> groupIds) {
        if (groupIds != null && !groupIds.isEmpty()) {
            DeleteServiceHelper.delete(VIEW_ENTITY, new QFilter[] {new QFilter("model", "=", modelId), new QFilter("viewgroup", "in", groupIds)});
        }
    }
}
