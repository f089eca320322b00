/*
 * Maps each dimension a template places to the key of its F7 control, together with the
 * dimension's number and name. It first records one axis per dimension number from the template.
 * It then walks the model's dimension list and keeps only the placed dimensions, so the result
 * follows that list's order. The one shared instance keeps no state between calls.
 */
package kd.epm.eb.formplugin.report.designer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The dimensions of a report query's template, each under the key of its F7 control:
 * "ebf7_" + the dimension's number in lower case + "_" + its axis (page, row or col).
 */
public class ReportQueryDesignerHelper {

    private static final ReportQueryDesignerHelper INSTANCE = new ReportQueryDesignerHelper();

    public static ReportQueryDesignerHelper getInstance() {
        return INSTANCE;
    }

    /** The dimensions of the dataset that the template places, in the dataset's order: F7 key to number and name. */
    public Map<String, Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel, Long datasetId) {
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        // A null template gives an empty map, never null.
        if (templateModel == null) {
            return entries;
        }
        Map<String, String> axisByDim = new LinkedHashMap<>();
        // Viewpoint and page dimensions both map to page with put; every later step uses
        // putIfAbsent, so nothing can displace a page axis.
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            axisByDim.put(entry.getDimension().getNumber(), "page");
        }
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            axisByDim.put(entry.getDimension().getNumber(), "page");
        }
        IPartitionSetting partition = templateModel.getPartitionSetting();
        if (partition != null) {
            // Row partitions are read before column ones, so a dimension found in both keeps row.
            putAxis(axisByDim, partition.getRowPartition(), "row");
            putAxis(axisByDim, partition.getColPartition(), "col");
        }
        if (templateModel.getRowcolDims() != null) {
            for (String number : templateModel.getRowcolDims()) {
                // Row/column dimensions that no partition named fall back to row.
                axisByDim.putIfAbsent(number, "row");
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(templateModel.getModelId());
        // A null datasetId takes all of the model's dimensions, otherwise only the dataset's; this
        // list decides both which placed dimensions survive and in what order they come out.
        List<Dimension> dimensions = datasetId == null ? modelCache.getDimensionList() : modelCache.getDimensionList(datasetId);
        for (Dimension dimension : dimensions) {
            String axis = axisByDim.get(dimension.getNumber());
            if (axis != null) {
                Map<String, String> info = new LinkedHashMap<>();
                info.put("number", dimension.getNumber());
                info.put("name", dimension.getName());
                // Example: a dimension numbered Entity in a column partition yields the key
                // ebf7_entity_col, holding number Entity and its name.
                entries.put("ebf7_" + dimension.getNumber().toLowerCase() + "_" + axis, info);
            }
        }
        return entries;
    }

    private static void putAxis(Map<String, String> axisByDim, List<RowColPartition> partitions, String axis) {
        if (partitions == null) {
            return;
        }
        for (RowColPartition rowColPartition : partitions) {
            for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                axisByDim.putIfAbsent(entry.getDimension().getNumber(), axis);
            }
        }
    }
}
