package kd.epm.eb.formplugin.excel.submit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportBaseInfo;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * The submit commands (submit, batch submit, cancel) of the Excel add-in: the reports of a batch
 * are those chosen in the add-in (not the rows selected in the task page's list), the cancel is
 * the Excel one, and the submit info is kept for the approval bill that the add-in submits next.
 */
public class ExcelCommitCommandBGMTask extends CommitCommandBGMTask {

    protected ExcelReportSubMitParams reportSubmitParams;

    /** reportSubmitParams must not be null; its button name becomes the command key. */
    public ExcelCommitCommandBGMTask(ExcelReportSubMitParams reportSubmitParams) {
        super(reportSubmitParams.getBtnName());
        this.reportSubmitParams = reportSubmitParams;
    }

    @Override
    protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
        return new ExcelCommitCancel(formPlugin);
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo returns = super.getApproveBillParams(key, rptTemps);
        // Kept under "rptinfo", which ExcelDimRangeSelect.getApproveBill reads back.
        pageCache.put("rptinfo", ObjectSerialUtil.toByteSerialized(returns));
        return returns;
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        List<ExcelReportList> reportLists = reportSubmitParams.getExcelReportLists();
        if (reportLists == null || reportLists.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin"));
            return null;
        }
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(reportLists.size());
        for (ExcelReportList reportList : reportLists) {
            ExcelReportBaseInfo baseInfo = reportList.getBaseInfo();
            ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
            rptTemp.setTempId(baseInfo.getTemplateId());
            rptTemp.setTempNumber(baseInfo.getTemplateNumber());
            rptTemp.setTempName(baseInfo.getTemplateName());
            rptTemp.setRptId(baseInfo.getProcessId());
            rptTemp.setRptType(baseInfo.getTemplateType());
            rptTemp.setTaskListId(baseInfo.getParentId());
            rptTemp.setOrgId(baseInfo.getOrgId());
            rptTemp.setSubTaskId(baseInfo.getTaskId());
            // The status and bill of each report are read from its report process afterwards.
            rptTemp.setStatus(BgTaskStateEnum.UNSTARTED.getNumber());
            rptTemp.setApproveBillId(0L);
            returns.add(rptTemp);
        }
        return returns;
    }
}
