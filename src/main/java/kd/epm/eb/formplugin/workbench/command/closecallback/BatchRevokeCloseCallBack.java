/*
 * Handles closing of the batch revoke form by passing the returned data, the view and the parent
 * plugin's name to ApproveOptimization, which cancels the bills. It always returns null.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

/**
 * 工作台报表批量撤销回调
 */
public class BatchRevokeCloseCallBack extends AbstractReportCommand {

    public BatchRevokeCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        Object returnData = this.getClosedCallBackEvent().getReturnData();
        // Nothing here checks the returned data first, so even a null value is passed on to
        // batchCancelBills.
        ApproveOptimization.getInstance().batchCancelBills(this.getFormView(), returnData, this.getParentPlugin().getPluginName());
        return null;
    }

}
