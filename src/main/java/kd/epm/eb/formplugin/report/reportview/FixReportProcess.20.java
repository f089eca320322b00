package kd.epm.eb.formplugin.report.reportview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * Always true for this plugin.
     */
    protected boolean isNewSerial() {
        return true;
    }

    protected void switchAdjustRecordPanel() {
        // The panel is switched only when an adjustment page model is cached under this process
        // id.
        if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
            AbstractFormPlugin plugin = null;
            String json = null;
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                plugin = (BgTaskExecutePlugin)parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            } else if (parentPlugin instanceof ReportPreparationListPlugin) {
                plugin = (ReportPreparationListPlugin)parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            }
            // Only task-execution and report-preparation parents hold the base page JSON; any
            // other parent, or a missing JSON entry, leaves the panel unchanged.
            if (plugin == null || json == null) {
                return;
            }
            Map<String, String> pageJson = JSONUtils.parse(json, HashMap.class);
            // Failures while showing the records are only logged, so the report view keeps working
            // without the adjustment panel.
            try {
                AdjustRecordHelper.showAllRecords(plugin, this, pageJson);
            } catch (Exception e) {
                log.error("error", e);
            }
        }
    }

    /**
     * 审批调整维度成员关系校验
     */
    public void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap,
        IEbSpreadManager ebSpreadManager) {
        Long reportProcessId = ebSpreadManager.getReportProcessId();
        // The period is read from the page cache, so CURRENT_PERIOD must be stored before this
        // check runs.
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Long bizModelId = ebSpreadManager.getBusModelid();
        // 判断新输入的所有成员是否在有效组合中
        boolean isInvalid =
            !DimensionRelationUtils.isValidRelation(modelCache, bizModelId, periodId, dimMemberMap, dimRelationMap,
                dimRelationList);
        // Entered members outside the valid dimension combinations stop the approval adjustment
        // with a localized business error.
        if (isInvalid) {
            throw new KDBizException(
                ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void refreshSpreadStyle() {
        // A style refresh here only re-resolves the spread lock.
        resolveSpreadLock();
    }
}
