package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;

/** The approval adjustment of the cells selected on a report: checks, locks and the parameters of the adjustment page. */
public class ReportAdjustUtils {

    /** The page dimensions' members of the template, for the adjustment page (parameter "dynamicDimenData": dimension to member numbers). */
    public static void loadDynamicDimenData(FormShowParameter parameter, Long modelId, ITemplateModel templateModel) {
        Map<String, List<String>> members = new LinkedHashMap<>();
        if (templateModel != null) {
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                List<String> numbers = new ArrayList<>();
                for (IDimensionMember member : entry.getMembers()) {
                    numbers.add(member.getNumber());
                }
                members.put(entry.getDimension().getNumber(), numbers);
            }
        }
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("dynamicDimenData", JSON.toJSONString(members));
    }

    public static Map<String, String> getDimViewMapFix(Map<String, Long> dimensionViews, Map<String, String> memberMap,
            IModelCacheHelper modelCacheHelper, String areaIndex) {
        return AdjustDecomposeServiceHelper.getDimViewMapFix(dimensionViews, memberMap, modelCacheHelper, areaIndex);
    }

    public static Map<String, String> getDimViewMap(Map<String, Long> dimensionViews, Map<String, String> memberMap,
            IModelCacheHelper modelCacheHelper, Map<String, CellDimMember> rowMembers, Map<String, CellDimMember> colMembers) {
        return AdjustDecomposeServiceHelper.getDimViewMap(dimensionViews, memberMap, modelCacheHelper, rowMembers, colMembers);
    }

    /** Throws when the cell of the report may not be adjusted (AdjustServiceHelper.canAdjust, with the report's status). */
    public static void canAdjust(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, Map<String, String> dimViewMap,
            Map<String, String> memberMap, AdjustParam adjustParam, Long reportProcessId) {
        DynamicObject report = reportProcessId == null ? null : QueryServiceHelper.queryOne("eb_reportprocess", "status",
                new QFilter[]{new QFilter("id", "=", reportProcessId)});
        AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, memberMap, adjustParam,
                report == null ? null : report.getString("status"));
    }

    /** Throws when the members do not make a valid combination under the report's dimension relations. */
    public static void checkDimsRelation(IFormView view, IModelCacheHelper modelCacheHelper, Map<String, String> memberMap,
            IEbSpreadManager spreadManager) {
        Long reportProcessId = spreadManager.getReportProcessId();
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
        Long bizModelId = spreadManager.getBusModelid();
        if (!DimensionRelationUtils.isValidRelation(modelCacheHelper, bizModelId == null ? 0L : bizModelId, periodId == null ? 0L : periodId,
                memberMap, ReportHelper.getDimRelationMap(view, reportProcessId), ReportHelper.getDimRelation(view, reportProcessId))) {
            throw new KDBizException(ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin"));
        }
    }

    /**
     * Locks each cell (its members, with the model) for the adjustment, handing each lock taken to
     * the consumer; true when a cell is locked by another adjustment already (the locks taken are
     * then the caller's to release).
     */
    public static boolean trylocks(Long modelId, List<Map<String, String>> cells, List<Map<String, String>> dimViewMaps, Consumer<DLock> taken) {
        for (Map<String, String> cell : cells) {
            DLock lock = DLock.create("eb_adjust_" + modelId + "_" + JSON.toJSONString(new TreeMap<>(cell)));
            if (!lock.tryLock()) {
                return true;
            }
            taken.accept(lock);
        }
        return false;
    }

    /** Releases the locks and forgets them. */
    public static void unlock(List<DLock> locks) {
        if (locks == null) {
            return;
        }
        for (DLock lock : locks) {
            lock.unlock();
        }
        locks.clear();
    }

    /** Puts the selected cells into the adjustment page's parameters: their members, views, the row and column dimensions and the data unit. */
    public static void dealAdjustParameter(FormShowParameter parameter, List<Map<String, String>> selectedDimensions,
            List<Map<String, String>> selectedDimViewMap, Map<String, List<String>> rowAndCol, String dataUnit) {
        parameter.setCustomParam("selectedDimensions", JSON.toJSONString(selectedDimensions));
        parameter.setCustomParam("selectedDimViewMap", JSON.toJSONString(selectedDimViewMap));
        parameter.setCustomParam("rowAndCol", JSON.toJSONString(rowAndCol));
        parameter.setCustomParam("dataUnit", dataUnit);
    }
}
