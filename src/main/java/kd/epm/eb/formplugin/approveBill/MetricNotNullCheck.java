package kd.epm.eb.formplugin.approveBill;

import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * The check before a submit that the reports hold data: a report never filled in (not started or
 * not prepared) has empty metrics and may not be submitted.
 */
public class MetricNotNullCheck {

    /** Checks the reports of the submit; true when all hold data (else the empty ones are shown). */
    public boolean batchCheckExamine(ApproveBillSubMitInfo submitInfo, IFormView view, IFormPlugin plugin, Long modelId) {
        List<Long> reportIds = new ArrayList<>();
        for (ApproveBillRptTemp temp : submitInfo.getRptTemps()) {
            if (temp.getRptId() != null) {
                reportIds.add(temp.getRptId());
            }
        }
        if (reportIds.isEmpty()) {
            return true;
        }
        List<String> empty = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "status,template.name,entity.name",
                new QFilter("id", "in", reportIds).toArray())) {
            String status = row.getString("status");
            if (status == null || BgTaskStateEnum.UNPREPARED.getNumber().equals(status) || BgTaskStateEnum.UNSTARTED.getNumber().equals(status)) {
                empty.add(row.getString("entity.name") + "-" + row.getString("template.name"));
            }
        }
        if (empty.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("报表%s的指标没有数据，不能提交。", "MetricNotNullCheck_0", "epm-eb-formplugin", String.join("、", empty)));
        return false;
    }

    /** The same for a submit from a report page. */
    public boolean batchCheckExamine(ExamineExecTypeEnum execType, CentralBillFilterInfo filterInfo, ApproveBillSubMitInfo submitInfo,
            IFormView view, IBgTaskExecutePlugin plugin) {
        return batchCheckExamine(submitInfo, view, plugin, submitInfo.getSubmitDims().getModelId());
    }

    /**
     * Shows the reports of a submit whose metrics hold no data (the failing results of the check,
     * the submit's reports named by organisation and template).
     */
    public void showMetricNotNullCheck(Long modelId, IFormView view, IFormPlugin plugin, List<ExamineCheckReport> reports, ApproveBillSubMitInfo submitInfo) {
        List<Long> reportIds = new ArrayList<>();
        for (ExamineCheckReport report : reports) {
            if (report.getReportProcessId() != null && (report.getExamineCheckResultEnum() == null || !report.getExamineCheckResultEnum().isPass())) {
                reportIds.add(report.getReportProcessId());
            }
        }
        if (reportIds.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "template.name,entity.name", new QFilter("id", "in", reportIds).toArray())) {
            names.add(row.getString("entity.name") + "-" + row.getString("template.name"));
        }
        view.showTipNotification(ResManager.loadKDString("报表%s的指标没有数据，不能提交。", "MetricNotNullCheck_0", "epm-eb-formplugin", String.join("、", names)));
    }
}
