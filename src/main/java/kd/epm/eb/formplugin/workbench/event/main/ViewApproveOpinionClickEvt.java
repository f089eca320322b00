/*
 * Shows the approval opinions for the report selected in the billlist_entity list, leaving both
 * the lookup and the display to ApproveOptimization.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class ViewApproveOpinionClickEvt extends AbstractReportClickEvt {
    public ViewApproveOpinionClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        Long reportId = ApproveOptimization.getInstance().getSelectReportId(getFormView(), "billlist_entity");
        // Without a selected report id there is nothing to show, so the command ends quietly with
        // no tip.
        if(IDUtils.isNull(reportId)) {
            return null;
        }
        // The parent plugin's name is passed along with the model id.
        ApproveOptimization.getInstance().viewApproveOpinion(getFormView(), reportId, param.getModelId(), getParentPlugin().getPluginName());

        return null;
    }
}
