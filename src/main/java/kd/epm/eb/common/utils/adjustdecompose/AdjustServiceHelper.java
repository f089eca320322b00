package kd.epm.eb.common.utils.adjustdecompose;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.utils.IDUtils;

/** The rules of the cells that an approval adjustment changes. */
public class AdjustServiceHelper {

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
