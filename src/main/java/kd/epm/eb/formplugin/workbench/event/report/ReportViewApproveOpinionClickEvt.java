/*
 * Shows the approval opinions of the report that is currently open. The report id comes from page
 * cache key "current_report_id", and the work is delegated to ApproveOptimization together with
 * the model id and the parent plugin name.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class ReportViewApproveOpinionClickEvt extends AbstractReportClickEvt {

    public ReportViewApproveOpinionClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {

        Long reportId = IDUtils.toLong(this.getFormView().getPageCache().get("current_report_id"));

        // The parent plugin name is passed along with the view so the opinion display can be tied
        // to the calling plugin.
        ApproveOptimization.getInstance().viewApproveOpinion(this.getFormView(), reportId, param.getModelId(), this.getParentPlugin().getPluginName());

        return null;
    }
}
