package kd.epm.eb.business.analysiscanvas.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Reads and writes the settings of canvas elements.
 * <p>
 * A selector element ("select") holds {@code {"dim": number, "value": member number, "reports": [element ids]}};
 * without "reports" it filters every report of the canvas.
 */
public class ModelHelper {

    private ModelHelper() {
    }

    /** The elements of one type. */
    public static List<CustomItem> getItems(String type, List<CustomItem> items) {
        return items.stream().filter(item -> type.equals(item.getType())).collect(Collectors.toList());
    }

    /** The settings of an element as the given model class (an empty one when it has none). */
    public static <T> T getModel(CustomItem item, Class<T> modelClass) {
        String text = item.getModel();
        if (text == null || text.trim().isEmpty()) {
            try {
                return modelClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return JSON.parseObject(text, modelClass);
    }

    /** Writes the settings back into the element. */
    public static void updateModel(CustomItem item, Object model) {
        item.setModel(JSON.toJSONString(model));
    }

    /** Dimension number to member number, from the selectors that filter the given report. */
    public static Map<String, String> getFilterFromSelector(String reportId, List<CustomItem> selectors) {
        Map<String, String> filter = new HashMap<>(8);
        if (selectors == null) {
            return filter;
        }
        for (CustomItem selector : selectors) {
            if (selector.getModel() == null || selector.getModel().trim().isEmpty()) {
                continue;
            }
            JSONObject model = JSON.parseObject(selector.getModel());
            JSONArray reports = model.getJSONArray("reports");
            if (reports != null && !reports.isEmpty() && !reports.contains(reportId)) {
                continue;
            }
            String dim = model.getString("dim");
            if (dim != null) {
                filter.put(dim, model.getString("value"));
            }
        }
        return filter;
    }

    /** Dimension number to view id. */
    public static Map<String, Long> getViewMap(JSONObject dimensionViews) {
        Map<String, Long> views = new HashMap<>(8);
        if (dimensionViews != null) {
            dimensionViews.keySet().forEach(dim -> views.put(dim, dimensionViews.getLong(dim)));
        }
        return views;
    }

    /** Whether reports read the canvas's calculated cube. */
    public static boolean isCalcQuery(AnalysisCanvasConstants.CalcType calcType) {
        return calcType == AnalysisCanvasConstants.CalcType.CALC_QUERY;
    }

    /** Whether the box is the canvas's base box. */
    public static boolean isBaseBox(AnalysisCanvasBox box) {
        return box != null && box.isBase();
    }

    /** The data type of the metric of a cell (its dimension members by dimension number), or null. */
    public static String getMetricType(Map<String, String> dimMemMap, IModelCacheHelper modelCache) {
        String metric = dimMemMap.get("Metric");
        if (metric == null) {
            return null;
        }
        Member member = modelCache.getMember("Metric", 0L, metric);
        return member == null ? null : member.getDatatype();
    }
}
