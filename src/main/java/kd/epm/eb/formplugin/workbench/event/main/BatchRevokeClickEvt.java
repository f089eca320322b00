/*
 * Handles the batch-revoke command on the workbench list by passing the form view and the parent
 * plugin's name to ApproveOptimization.batchCancel. The command parameter is not read, and
 * doExecute returns null as its result map.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class BatchRevokeClickEvt extends AbstractReportClickEvt {

    public BatchRevokeClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        ApproveOptimization.getInstance().batchCancel(getFormView(), getParentPlugin().getPluginName());
        return null;
    }
}
