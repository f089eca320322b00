/*
 * Handles the batch un-approve command on the workbench list by calling
 * ApproveOptimization.batchUnAudit with the form view, the parent plugin's name and a fixed 0L
 * third argument. The command parameter is not read, and null is returned.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class BatchUnApproveClickEvt extends AbstractReportClickEvt {

    public BatchUnApproveClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        ApproveOptimization.getInstance().batchUnAudit(getFormView(), getParentPlugin().getPluginName(), 0L);
        return null;
    }
}
