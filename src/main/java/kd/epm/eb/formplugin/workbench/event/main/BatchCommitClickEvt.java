/*
 * Handles the batch-commit command for the workbench report list. beforeExecute stops the command
 * with a tip when the parameter carries no report rows, and otherwise defers to the base class
 * check. doExecute then either refreshes the page or commits the selected reports through
 * ReportCommandHelper, depending on what ApproveOptimization.checkSelectRowType returns.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.WorkbenchEditDataService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;

public class BatchCommitClickEvt extends AbstractReportClickEvt {

    public BatchCommitClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }


    @Override
    public boolean beforeExecute(CommandParam param) {
        List<ReportEntryDto> reportEntryDtoList = param.getRptEntryDtoList();
        // Null and empty lists are both rejected here, so doExecute can count on at least one
        // selected report entry.
        if (CollectionUtils.isEmpty(reportEntryDtoList)) {
            getFormView().showTipNotification(ResManager.loadKDString("请选择要提交的报表。", "ReportPreparationListPlugin_59", "epm-eb-formplugin"));
            return false;
        }
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // A true result from the row-type check skips the commit and only runs the refresh.
        // Otherwise the selected entries are first passed to fillReportProcessQuote for the model,
        // and then committed under the btn_batchcommit key with false as the last argument.
        if(ApproveOptimization.getInstance().checkSelectRowType(getFormView(),true)){
            // 刷新页面
            doCustomOperation("refresh");
        }else{
            WorkbenchEditDataService.getInstance().fillReportProcessQuote(param.getModelId(), param.getRptEntryDtoList());
            ReportCommandHelper.workbenchReportCommit(getFormView(), getParentPlugin(), param, "btn_batchcommit", false);
        }
        return null;
    }
}
