/*
 * Shows the approval flow chart for the row selected in the billlist_entity list, with
 * ApproveOptimization reading the process id from its process.id field; the command parameter is
 * not used.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class ViewFlowChartClickEvt extends AbstractReportClickEvt {
    public ViewFlowChartClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam command) {
        ApproveOptimization.getInstance().viewRptFlowChart(this.getFormView(), "billlist_entity", "process.id");
        return null;
    }
}
