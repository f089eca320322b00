/*
 * Checks the dimension views recorded in a template model and fills in views for row and column
 * partitions that have none. updateView hands the template's dimension-view map, model and
 * business-model IDs and one shared message builder to the view-point and page-point handlers,
 * then scans row partitions, then column partitions. Each partition dimension without a stored
 * view has its members resolved in the model cache, and a view holding them is written back into
 * the same map. Dimensions still left without a view become localized messages appended to the
 * builder that is returned.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * @Description 判断维度视图是否有效，无效则去模板中寻找有效的视图,若均找不到，则输出无效视图信息
 */
public class DynamicTemplateProcessHelper {

    private static final Log log = LogFactory.getLog(DynamicTemplateProcessHelper.class);

    /**
     * The tips flag is ignored, so this overload gives the same result as the two-argument one.
     */
    public static StringBuilder updateView(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, boolean tips) {
        return updateView(templateModel, modelCacheHelper);
    }

    public static StringBuilder updateView(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();
        StringBuilder errmessage = new StringBuilder();
        // The map, IDs and builder are shared with both handlers, so their changes and messages
        // land in the same objects that the partition scan uses below.
        FixTemplateProcessHelper.handleViewPointView(templateModel, modelCacheHelper, dimemsionViews, modelId, bizModel, errmessage);
        FixTemplateProcessHelper.handlePagePointView(templateModel, modelCacheHelper, dimemsionViews, modelId, bizModel, errmessage);

        int index = 0;
        // Row and column keys differ only by the r or c prefix, so the two scans never overwrite
        // each other's entries.
        handleColAndRowPartView(modelCacheHelper, templateModel, index, templateModel.getPartitionSetting().getRowPartition(), "r", errmessage);
        index = 0;
        handleColAndRowPartView(modelCacheHelper, templateModel, index, templateModel.getPartitionSetting().getColPartition(), "c", errmessage);

        return errmessage;
    }


    /**
     * Entries go into the template's map under keys of the form dimension number, underscore, part
     * type and partition position, for example Entity_r0 for the first row partition. One message
     * is added for each partition with failing dimensions.
     */
    private static void handleColAndRowPartView(IModelCacheHelper modelCacheHelper,
                                                ITemplateModel templateModel, int index, List<RowColPartition> partitions, String partType, StringBuilder errmessage) {
        for (RowColPartition colPartition : partitions) {
            Set<String> errorDim = new HashSet<>(16);
            Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();
            Long modelId = templateModel.getTemplateBaseInfo().getModelID();
            Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
            for (IRowColDimensionEntry rowColDimensionEntry : colPartition.getRowColDimensionEntries()) {
                String dimNumber = rowColDimensionEntry.getDimension().getNumber();
                // Dimensions listed in View.NoViewDimNums are never checked and never reported.
                if (View.NoViewDimNums.contains(dimNumber)) {
                    continue;
                }
                Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
                // A key that is already present counts as settled, so none of that dimension's
                // members are checked again.
                if (CollectionUtils.isNotEmpty(dimemsionViews) && dimemsionViews.containsKey(dimNumber + "_" + partType + index)) {
                    continue;
                }
                Dimension dimension = modelCacheHelper.getDimension(rowColDimensionEntry.getDimension().getNumber());
                for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                    Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, datasetID, dimNumber, partType + index);
                    Member memberByAnyView = null;
                    // Members are looked up by ID first, then by number when the ID is missing or
                    // not found. Without a dimension in the cache, no lookup runs.
                    if (dimension != null && IDUtils.isNotNull(member.getId())) {
                        memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, dimension.getNumber(), member.getId());
                    }
                    if (dimension != null && memberByAnyView == null) {
                        memberByAnyView = modelCacheHelper.getMemberByAnyView(bizModel, dimension.getNumber(), member.getNumber());
                    }
                    // If the member is not found, the view from getViewId is kept as it stands.
                    if (memberByAnyView != null) {
                        Long viewGroupByBusModelAndDimNumber = modelCacheHelper.getViewGroupByBusModelAndDimNumber(bizModel, dimension.getNumber());
                        // The current view is passed in, and a non-null result replaces it, with a
                        // log line when the two differ.
                        Long search = DimensionViewServiceHelper.queryViewIdByMemberId(modelId, bizModel, dimension.getId(), viewGroupByBusModelAndDimNumber, Collections.singleton(memberByAnyView.getId()), viewId);
                        if (IDUtils.isNotNull(search)) {
                            if (dimension != null && !search.equals(viewId)) {
                                log.info("视图信息错误：{}", dimension.getNumber());
                            }
                            viewId = search;
                        }
                    }
                    if (IDUtils.isNotNull(viewId)) {
                        // The result is stored under the partition key, so it is shared by every
                        // later member of this dimension in this partition.
                        dimemsionViews.put(dimNumber + "_" + partType + index, viewId);
                    } else {
                        // A dimension is only reported if no member got a view for it. A later
                        // success stores the key, but the name stays in errorDim.
                        if (dimension != null) {
                            errorDim.add(dimension.getNumber());
                        }
                    }
                }
            }
            // Incrementing before the message makes the partition number shown to users start at
            // 1, while keys start at 0. For example, the second column partition uses key suffix
            // c1 and is shown as 2.
            index++;
            if (CollectionUtils.isNotEmpty(errorDim)) {
                String msg = "";
                if ("c".equals(partType)) {
                    // The dimension names are joined with commas in no fixed order, because
                    // errorDim is a HashSet.
                    msg = ResManager.loadResFormat("列分区%1 维度[%2]", "DynamicTemplateProcessHelper_2", "epm-eb-formplugin", index, String.join(",", errorDim));
                } else {
                    msg = ResManager.loadResFormat("行分区%1 维度[%2]", "DynamicTemplateProcessHelper_1", "epm-eb-formplugin", index, String.join(",", errorDim));
                }
                errmessage.append(msg);
            }
        }
    }


}
