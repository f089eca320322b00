/*
 * Starts the asynchronous save job for a report opened from a report scheme, after two checks that
 * can stop it. A report process that has an approval bill is skipped without any message unless
 * the view was opened with an approveBill parameter. A disabled or closed scheme shows an error
 * notification instead.
 */
package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.ReportBySchemeConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.asynctask.helper.ReportJobHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.utils.ReportHelper;

public class SaveCommand extends ReportBySchemeCommand implements ReportBySchemeConstant {
    @Override
    public void doExecute(IReportBySchemePlugin formPlugin) {
        String rptProcessIdStr = pageCache.get("curReportProcessId");
        if (StringUtils.isNotEmpty(rptProcessIdStr)) {
            // A non-zero approveType means the process already has an approval bill.
            int approveType = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(rptProcessIdStr));
            String approveBillIdStr = (String) formView.getFormShowParameter().getCustomParam("approveBill");
            if (approveType != 0 && kd.epm.eb.common.utils.StringUtils.isEmpty(approveBillIdStr)) {
                return;
            }
        }
        // This check reads the process id from the "current_processid" cache key, not the
        // "curReportProcessId" key used above.
        if (ReportHelper.isRptSchemeClosed(IDUtils.toLong(pageCache.get("current_processid")))) {
            formView.showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin",new Object[0]));
            return;
        }
        ReportJobHelper.startReportSaveJob(formView, formPlugin.getPluginName());
    }
}
