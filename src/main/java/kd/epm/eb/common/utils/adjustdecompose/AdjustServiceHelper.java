package kd.epm.eb.common.utils.adjustdecompose;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.utils.IDUtils;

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

    /**
     * Throws when the cell may not be adjusted: a member of it that the model does not have, is
     * disabled or is not a leaf of its view.
     */
    public static void canAdjust(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, Map<String, String> dimViewMap,
            Map<String, String> memberMap, AdjustParam adjustParam, String reportStatus) {
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            Long viewId = dimViewMap == null ? null : IDUtils.toLong(dimViewMap.get(entry.getKey()));
            Member member = modelCacheHelper.getMember(entry.getKey(), viewId == null ? 0L : viewId, entry.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("成员“%1”不存在，不允许调整。", "AdjustServiceHelper_0", "epm-eb-common", entry.getValue()));
            }
            if (member.isDisable()) {
                throw new KDBizException(ResManager.loadResFormat("成员“%1”已禁用，不允许调整。", "AdjustServiceHelper_1", "epm-eb-common", member.getNumber()));
            }
            if (!member.isLeaf()) {
                throw new KDBizException(ResManager.loadResFormat("成员“%1”不是明细成员，不允许调整。", "AdjustServiceHelper_2", "epm-eb-common", member.getNumber()));
            }
        }
    }

    /** Whether one of the cells lies below another: on each dimension the same member or one below the other's, and not the same cell. */
    public static boolean hasRelationShip(Long modelId, List<Map<String, String>> cells, Map<String, Long> dimensionViews) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (int i = 0; i < cells.size(); i++) {
            for (int j = 0; j < cells.size(); j++) {
                if (i != j && !cells.get(i).equals(cells.get(j)) && isBelow(modelCacheHelper, cells.get(i), cells.get(j), dimensionViews)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isBelow(IModelCacheHelper modelCacheHelper, Map<String, String> child, Map<String, String> parent,
            Map<String, Long> dimensionViews) {
        for (Map.Entry<String, String> entry : child.entrySet()) {
            String parentNumber = parent.get(entry.getKey());
            if (entry.getValue() == null || entry.getValue().equals(parentNumber)) {
                continue;
            }
            Long viewId = dimensionViews == null ? null : dimensionViews.get(entry.getKey());
            Member member = modelCacheHelper.getMember(entry.getKey(), viewId == null ? 0L : viewId, entry.getValue());
            boolean below = false;
            for (Member up = member == null ? null : member.getParent(); up != null; up = up.getParent()) {
                if (up.getNumber().equals(parentNumber)) {
                    below = true;
                    break;
                }
            }
            if (!below) {
                return false;
            }
        }
        return true;
    }
}
