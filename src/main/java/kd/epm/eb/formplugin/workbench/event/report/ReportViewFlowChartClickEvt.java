/*
 * Opens the workflow flowchart for the report's approval bill. The bill id is taken first from
 * ApproveOptimization.getApproveId on the view. If that is null, it falls back to the bills
 * related to the report process in "current_report_id". A tip is shown when neither source yields
 * an id.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approveBill.ViewFlowChartHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

import org.apache.commons.collections4.CollectionUtils;

public class ReportViewFlowChartClickEvt extends AbstractReportClickEvt {
    public ReportViewFlowChartClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    /**
     * 只能打开其中一张单据的审核流程图！
     */
    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        Long approveBillId = ApproveOptimization.getInstance().getApproveId(this.getFormView());
        if (IDUtils.isNull(approveBillId)) {
            Long reportProcessId = IDUtils.toLong(this.getFormView().getPageCache().get("current_report_id"));
            // This fallback runs only when the view gives no approval bill id.
            Set<Long> approveIds = ViewFlowChartHelper.getReportRelBills(reportProcessId);
            if (CollectionUtils.isNotEmpty(approveIds)) {
                // When several bills are related, the one shown is whichever the set's iterator
                // returns first.
                approveBillId = approveIds.iterator().next();
            }
        }
        if (IDUtils.isNotNull(approveBillId)) {
            // The flowchart is opened for this page's id.
            WorkflowServiceHelper.viewFlowchart(this.getFormView().getPageId(), approveBillId);
        } else {
            this.getFormView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "ReportPreparationListPlugin_47", "epm-eb-formplugin"));
        }
        return null;
    }
}
