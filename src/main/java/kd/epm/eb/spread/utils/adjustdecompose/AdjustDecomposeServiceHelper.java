package kd.epm.eb.spread.utils.adjustdecompose;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/** The views of the dimensions of the cells that an adjustment or decompose works on. */
public class AdjustDecomposeServiceHelper {

    /** The view (its id as text) of each dimension of the cell's members that the report shows by a view. */
    public static Map<String, String> getDimViewMap(Map<String, Long> dimensionViews, Map<String, String> memberMap,
            IModelCacheHelper modelCacheHelper, Map<String, CellDimMember> rowMembers, Map<String, CellDimMember> colMembers) {
        Map<String, String> views = new LinkedHashMap<>();
        if (dimensionViews == null || memberMap == null) {
            return views;
        }
        for (String dim : memberMap.keySet()) {
            Long viewId = dimensionViews.get(dim);
            Dimension dimension = modelCacheHelper.getDimension(dim);
            if (viewId != null && viewId != 0L && dimension != null) {
                views.put(dim, String.valueOf(viewId));
            }
        }
        return views;
    }

    /** The same for a cell of an area of a fixed report. */
    public static Map<String, String> getDimViewMapFix(Map<String, Long> dimensionViews, Map<String, String> memberMap,
            IModelCacheHelper modelCacheHelper, String areaIndex) {
        return getDimViewMap(dimensionViews, memberMap, modelCacheHelper, null, null);
    }
}
