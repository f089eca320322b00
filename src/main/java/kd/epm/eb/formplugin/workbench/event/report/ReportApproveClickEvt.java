/*
 * Handles the approve command through two checks. beforeExecute requires an eb_approvebill row for
 * the approve bill id taken from the form view. doExecute requires the modification confirmation
 * to pass before delegating the approval to ReportApproveCommand with the same command key, view
 * and parent plugin.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.click.ReportApproveCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;

public class ReportApproveClickEvt extends AbstractReportClickEvt {

    public ReportApproveClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        Long approveBillId = ApproveOptimization.getInstance().getApproveId(this.getFormView());
        String fields = "id, billno as reportname, billstatus as status,"
                + " rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                new QFilter[]{new QFilter("id", "=", approveBillId)});
        // Only whether a row comes back is tested. A null result tells the user the report has no
        // linked bill and stops the command.
        if (approveBill==null) {
            getFormView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核。",
                    "ReportPreparationListPlugin_50", "epm-eb-formplugin"));
            return false;
        }
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // The parent plugin must be a WorkbenchReportPlugin, or this cast throws
        // ClassCastException.
        WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) this.getParentPlugin();
        boolean flag = WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(this.getFormView(), reportPlugin, "confirm_approve");
        // If confirmation under confirm_approve fails, the command ends without approving.
        if (!flag) {
            return null;
        }
        // Returns null whether or not approval ran, and the command's own result is not passed
        // back.
        new ReportApproveCommand(ItemEvtEnum.REPORT_APPROVE.getCmd(), this.getFormView(), reportPlugin).doExecute(param);
        return null;
    }
}
