/*
 * Starts un-approving a report by asking for confirmation only. doExecute shows a Yes/No dialog
 * warning that un-approval clears approval adjustment records. The actual un-approve is left to
 * the parent plugin's confirm callback registered under REPORT_UNAPPROVE_CONFIRM_CALLBACK.
 * beforeExecute adds nothing to the base class check.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.command.ReportCommandEnum;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class ReportUnApproveClickEvt extends AbstractReportClickEvt {
    public ReportUnApproveClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        this.getFormView().showConfirm(ResManager.loadKDString("反审核报表会将审核调整记录清除，是否反审核？", "ReportPreparationListPlugin_58", "epm-eb-formplugin")
                , MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(ReportCommandEnum.REPORT_UNAPPROVE_CONFIRM_CALLBACK.getCmd(), getParentPlugin()));
        // Nothing changes here; the return comes right after the dialog is shown, before the user
        // answers.
        return null;
    }
}
