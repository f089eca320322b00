package kd.epm.eb.spread.utils.adjustdecompose;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * The views of a report cell's members, for the adjustment checks: the report's views of the
 * dimensions (dimension number, or "number_partition" for an area of the report) name them.
 */
public class AdjustDecomposeServiceHelper {

    /**
     * The view (its id as text) of each dimension of the cell's members in a dynamic report: that of
     * the column's partition, else of the row's partition, else the report's view of the dimension,
     * else the dimension's default view; a dimension without views is left out.
     */
    public static Map<String, String> getDimViewMap(Map<String, Long> dimensionViews, Map<String, String> memberMap, IModelCacheHelper modelCache,
            Map<String, CellDimMember> rowMembers, Map<String, CellDimMember> colMembers) {
        String rowPartition = partition(rowMembers);
        String colPartition = partition(colMembers);
        Map<String, String> views = new LinkedHashMap<>();
        for (String dimNumber : memberMap.keySet()) {
            Long viewId = dimensionViews == null || colPartition == null ? null : dimensionViews.get(dimNumber + "_" + colPartition);
            if (viewId == null) {
                viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, rowPartition);
            }
            putView(views, dimNumber, viewId, modelCache);
        }
        return views;
    }

    /** As getDimViewMap, for a cell of an area (its index) of a fixed report. */
    public static Map<String, String> getDimViewMapFix(Map<String, Long> dimensionViews, Map<String, String> memberMap, IModelCacheHelper modelCache,
            String areaIndex) {
        Map<String, String> views = new LinkedHashMap<>();
        for (String dimNumber : memberMap.keySet()) {
            putView(views, dimNumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, areaIndex), modelCache);
        }
        return views;
    }

    private static void putView(Map<String, String> views, String dimNumber, Long viewId, IModelCacheHelper modelCache) {
        if (!DimensionViewServiceHelper.hasView(dimNumber)) {
            return;
        }
        Long view = viewId != null && viewId != 0L ? viewId : modelCache.getDefaultViewIdOnDim(dimNumber);
        if (view != null && view != 0L) {
            views.put(dimNumber, view.toString());
        }
    }

    /** The partition of a row's (or column's) members: that of the last member that has one. */
    private static String partition(Map<String, CellDimMember> members) {
        String partition = null;
        if (members != null) {
            for (CellDimMember member : members.values()) {
                if (member.getPartition() != null) {
                    partition = member.getPartition();
                }
            }
        }
        return partition;
    }
}
