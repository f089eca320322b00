package kd.epm.eb.common.utils.PeriodDistribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;

/**
 * The checks of the cells (dimension number to member number) chosen in a report for a period
 * distribution: their dimension relations, and which of them can be spread over the leaf periods
 * of their budget period.
 */
public class PeriodDistributionUtils {

    /** Refuses the cells when one of them has no valid dimension relation. */
    public static void checkDimRelation(List<Map<String, String>> cells, IModelCacheHelper modelCache, Long bizModelId, Long currPeriod,
                                        Map<String, Set<String>> dimRelMap, List<Long> dimRelList) {
        for (Map<String, String> cell : cells) {
            if (!DimensionRelationUtils.isValidRelation(modelCache, bizModelId == null ? 0L : bizModelId,
                    currPeriod == null ? 0L : currPeriod, cell, dimRelMap, dimRelList)) {
                throw new KDBizException(ResManager.loadKDString("不存在有效维度关系。", "PeriodDistributionUtils_1", "epm-eb-common"));
            }
        }
    }

    /**
     * The cells to distribute: every dimension of the dataset has a member of its view there, each a
     * detail member but the budget period, which has periods below it. None such: null. Cells none of
     * which holds its dataset's members are refused.
     */
    public static PeriodDisPageDomain filterDetailMember(List<Map<String, String>> cells, Map<String, Long> dimensionView, Long datasetID,
                                                         IModelCacheHelper modelCache) {
        String[] dimensions = modelCache.getDimensionNums(datasetID);
        List<Map<String, String>> detailCells = new ArrayList<>();
        boolean anyValid = false;
        for (Map<String, String> cell : cells) {
            boolean valid = !cell.isEmpty();
            boolean detail = true;
            for (String dimension : dimensions) {
                String number = cell.get(dimension);
                Member member = number == null ? null : modelCache.getMember(dimension, dimensionView == null ? null : dimensionView.get(dimension), number);
                if (member == null) {
                    valid = false;
                    break;
                }
                detail &= SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) != member.isLeaf();
            }
            anyValid |= valid;
            if (valid && detail) {
                detailCells.add(cell);
            }
        }
        if (!cells.isEmpty() && !anyValid) {
            throw new KDBizException(ResManager.loadKDString("框选的数据区域不存在有效成员，请重新框选区域。", "PeriodDistributionUtils_0", "epm-eb-common"));
        }
        if (detailCells.isEmpty()) {
            return null;
        }
        PeriodDisPageDomain pageDomain = new PeriodDisPageDomain();
        pageDomain.setCells(detailCells);
        pageDomain.setDimensionView(dimensionView);
        return pageDomain;
    }
}
