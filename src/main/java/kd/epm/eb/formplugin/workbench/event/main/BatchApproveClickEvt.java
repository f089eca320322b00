/*
 * Runs batch approval for the workbench list: doExecute hands the form view, the fixed key
 * billlist_entity, the parent plugin's name and the command's model id to
 * ApproveOptimization.batchApprove. It returns null instead of a result map.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class BatchApproveClickEvt extends AbstractReportClickEvt {

    public BatchApproveClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        ApproveOptimization.getInstance().batchApprove(
                getFormView(), "billlist_entity",
                getParentPlugin().getPluginName(), param.getModelId());
        return null;
    }
}
