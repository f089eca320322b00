package kd.epm.eb.common.utils;

import java.util.Collection;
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
import kd.epm.eb.common.cache.impl.View;

/**
 * The views of dimensions (eb_dimensionview). A map of dimension views has the view of each
 * dimension under its number, and the view of one area under "number_areaStart".
 */
public class DimensionViewServiceHelper {
    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The view of the dimension in the area (partition), else the dimension's view, else null. */
    public static Long getViewId(Map<String, Long> dimensionViews, String dimNumber, Object partition) {
        if (dimensionViews == null) {
            return null;
        }
        Long viewId = partition == null ? null : dimensionViews.get(dimNumber + "_" + partition);
        return viewId != null ? viewId : dimensionViews.get(dimNumber);
    }

    /** As getViewId; when the map has none, the dimension's default view in the model. */
    public static Long getViewId(Map<String, Long> dimensionViews, Long modelId, String dimNumber, Object partition) {
        Long viewId = getViewId(dimensionViews, dimNumber, partition);
        return viewId != null ? viewId : getViewId(modelId, dimNumber);
    }

    /** The default view of the dimension in the model (0 when it has none). */
    public static Long getViewId(Long modelId, String dimNumber) {
        return ModelCacheContext.getOrCreate(modelId).getDefaultViewIdOnDim(dimNumber);
    }

    /** The view of each dimension in the area: those of the area over those of the dimensions. */
    public static Map<String, Long> getViewIds(Map<String, Long> dimensionViews, String partition) {
        Map<String, Long> map = new HashMap<>();
        if (dimensionViews == null) {
            return map;
        }
        String suffix = "_" + partition;
        for (Map.Entry<String, Long> e : dimensionViews.entrySet()) {
            if (!e.getKey().contains("_")) {
                map.putIfAbsent(e.getKey(), e.getValue());
            } else if (partition != null && e.getKey().endsWith(suffix)) {
                map.put(e.getKey().substring(0, e.getKey().length() - suffix.length()), e.getValue());
            }
        }
        return map;
    }

    public static boolean hasView(String dimNumber) {
        return !View.NoViewDimNums.contains(dimNumber);
    }

    /** The views whose members refer to the members of the view. */
    public static Set<Long> getViewsByViewId(Long viewId) {
        Set<Long> views = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "view,refview",
                new QFilter("refview", "=", viewId).toArray())) {
            views.add(row.getLong("view"));
        }
        return views;
    }

    /**
     * The view that has all the members: the given view when it has them, else the first of the
     * business model's views of the dimension that has them; null when none.
     */
    public static Long queryViewIdByMemberId(Long modelId, Long bizModelId, Long dimensionId, Long viewGroupViewId,
                                             Collection<Long> memberIds, Long viewId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension dim = cache.getDimension(dimensionId);
        if (dim == null) {
            return null;
        }
        if (viewId != null && hasAll(dim, viewId, memberIds)) {
            return viewId;
        }
        if (viewGroupViewId != null && hasAll(dim, viewGroupViewId, memberIds)) {
            return viewGroupViewId;
        }
        List<Long> views = cache.getViewGroupViewsByBusModelAndDimNumber(bizModelId, dim.getNumber());
        for (Long candidate : views) {
            if (hasAll(dim, candidate, memberIds)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean hasAll(Dimension dim, Long viewId, Collection<Long> memberIds) {
        View view = dim.getView(viewId);
        if (view == null || !viewId.equals(view.getId())) {
            return false;
        }
        for (Long id : memberIds) {
            if (dim.getMember(viewId, id) == null) {
                return false;
            }
        }
        return true;
    }

    /** The views of the model's dimensions: dimension id to view number to view id. */
    public Map<Long, Map<String, Long>> queryDimViewMap(Long modelId) {
        Map<Long, Map<String, Long>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id,number,dimension",
                new QFilter("model", "=", modelId).toArray())) {
            map.computeIfAbsent(row.getLong("dimension"), k -> new HashMap<>()).put(row.getString("number"), row.getLong("id"));
        }
        return map;
    }

    /** The default view of the dimension (0 when it has none). */
    public Long queryBaseViewId(Long modelId, Long dimensionId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension dim = cache.getDimension(dimensionId);
        return dim == null ? 0L : cache.getDefaultViewIdOnDim(dim.getNumber());
    }

    public Long queryViewIdByViewNumber(Long modelId, Long dimensionId, String viewNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId),
                new QFilter("number", "=", viewNumber)});
        return row == null ? 0L : row.getLong("id");
    }
}
