package kd.epm.eb.common.utils.adjustdecompose;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Adjustment records of reports (eb_decomposeadjust: model, bizmodel, dataset, dimensionjson = the
 * cell's members as JSON; entry eb_decomposeadjustsub: reportprocess, status, modifytime) and the
 * approval opinions of a report (eb_approveopinion: reportprocess, opcode, recordtime).
 */
public class AdjustServiceHelper {

    private AdjustServiceHelper() {
    }

    /**
     * The filter of the adjustment records of the report in the dataset whose cell is one of the
     * members given (each "dimension": "member" pair must be in the record's dimensionjson); without
     * showAll only those changed since the report was last rejected or called back.
     */
    public static QFilter getAdjustQfilter(IModelCacheHelper modelCache, Long bizModelId, Long datasetId, List<Map<String, String>> members,
            Map<String, Long> dimensionViews, Object extra, Boolean showAll, Long processId) {
        QFilter filter = new QFilter("dataset", "=", datasetId).and("eb_decomposeadjustsub.reportprocess", "=", processId);
        if (bizModelId != null && bizModelId != 0L) {
            filter.and("bizmodel", "=", bizModelId);
        }
        QFilter cells = null;
        for (Map<String, String> cell : members == null ? Collections.<Map<String, String>>emptyList() : members) {
            QFilter one = null;
            for (Map.Entry<String, String> member : removeCustomDimNoneMember(cell, modelCache).entrySet()) {
                QFilter pair = new QFilter("dimensionjson", "like", "%\"" + member.getKey() + "\":\"" + member.getValue() + "\"%");
                one = one == null ? pair : one.and(pair);
            }
            if (one != null) {
                cells = cells == null ? one : cells.or(one);
            }
        }
        if (cells != null) {
            filter.and(cells);
        }
        if (!Boolean.TRUE.equals(showAll)) {
            DynamicObject reject = recentRejectRecord(processId, Arrays.asList("unsubmit", "reject"));
            if (reject != null) {
                filter.and("eb_decomposeadjustsub.modifytime", ">=", reject.getDate("recordtime"));
            }
        }
        return filter;
    }

    /** The latest approval opinion on the report of one of these operations (e.g. reject, unsubmit); null when none. */
    public static DynamicObject recentRejectRecord(Long processId, List<String> opCodes) {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_approveopinion", "id,opcode,recordtime",
                new QFilter("reportprocess", "=", processId).and("opcode", "in", opCodes).toArray(), "recordtime desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The cell's members without those of user-defined dimensions that stand at their dimension's "none" member. */
    public static Map<String, String> removeCustomDimNoneMember(Map<String, String> members, IModelCacheHelper modelCache) {
        Map<String, String> result = new LinkedHashMap<>(members);
        for (Map.Entry<String, String> member : members.entrySet()) {
            Dimension dimension = modelCache.getDimension(member.getKey());
            if (dimension != null && !dimension.isPreset() && dimension.getNoneNumber().equals(member.getValue())) {
                result.remove(member.getKey());
            }
        }
        return result;
    }
}
