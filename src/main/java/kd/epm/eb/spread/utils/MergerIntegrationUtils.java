package kd.epm.eb.spread.utils;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Merged integration: the data of an entity that has offset entities below it (children whose
 * number ends with "offsetentry") is integrated with their offsets, for the metrics with an
 * aggregation property.
 */
public class MergerIntegrationUtils {

    private static final String OFFSET_SUFFIX = "offsetentry";

    /** Whether the report's page entity has offset entities below it. */
    public static boolean canMergerIntegration(IEbSpreadManager spreadManager, IFormView view) {
        if (spreadManager == null || spreadManager.getPageViewDims() == null) {
            return false;
        }
        PageViewDimMember entity = spreadManager.getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        return entity != null && QueryServiceHelper.exists(SysDimensionEnum.Entity.getMemberTreemodel(), new QFilter[]{
                new QFilter("model", "=", spreadManager.getModelobj().getId()), new QFilter("parent.number", "=", entity.getNumber()),
                new QFilter("number", "like", "%" + OFFSET_SUFFIX)});
    }

    /** The same, for the cells of a metric: only a metric with an aggregation property is integrated. */
    public static boolean canMergerIntegration(IEbSpreadManager spreadManager, String metricNumber, IFormView view) {
        return MetricUtils.getMetricNumberHasAgg(spreadManager.getModelobj().getId()).contains(metricNumber)
                && canMergerIntegration(spreadManager, view);
    }

    /** Whether a cell of a fixed report's area is integrated: its metric has an aggregation property and its entity offset entities. */
    public static boolean checkCellCanMergerIntergation(AreaInfo areaInfo, Map<String, String> memberMap, IEbSpreadManager spreadManager,
            IModelCacheHelper modelCacheHelper, int row, int col, Set<String> aggMetrics, Set<DynamicObject> offsetChildren) {
        return checkCellCanMergerIntergationDynamic(memberMap, spreadManager, modelCacheHelper, row, col, aggMetrics, offsetChildren);
    }

    /** The same for a cell of a dynamic report. */
    public static boolean checkCellCanMergerIntergationDynamic(Map<String, String> memberMap, IEbSpreadManager spreadManager,
            IModelCacheHelper modelCacheHelper, int row, int col, Set<String> aggMetrics, Set<DynamicObject> offsetChildren) {
        String metric = memberMap == null ? null : memberMap.get(SysDimensionEnum.Metric.getNumber());
        return metric != null && aggMetrics != null && aggMetrics.contains(metric) && offsetChildren != null && !offsetChildren.isEmpty();
    }
}
