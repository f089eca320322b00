/*
 * Handles closing of the batch approval form. When ApproveOptimization reports that the returned
 * data confirms approval, it shows a success notice, waits two seconds, and then refreshes. On the
 * workbench list it runs the refresh_status custom operation, and on any other parent it does a
 * full refresh.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

/**
 * 工作台报表批量审批回调
 */
public class BatchApproveCloseCallBack extends AbstractReportCommand {

    public BatchApproveCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        ClosedCallBackEvent evt = this.getClosedCallBackEvent();
        if (ApproveOptimization.getInstance().isApproveConfirm(evt.getReturnData())) {
            this.getFormView().showSuccessNotification(ResManager.loadKDString("审批成功", "ReportPreparationListPlugin_46", "epm-eb-formplugin"));
            try {
                // This blocks the current thread for two seconds before refreshing. If the wait is
                // interrupted, the error is logged and the refresh still runs.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                log.error("doExecute error: " + e.getMessage());
            }
            // A workbench list parent refreshes only the statuses. Any other parent reloads
            // through doRefreshOperation.
            if (this.getParentPlugin() instanceof WorkbenchReportPlugin) {
                this.doCustomOperation("refresh_status");
            } else {
                this.doRefreshOperation();
            }
        }
        return null;
    }
}
