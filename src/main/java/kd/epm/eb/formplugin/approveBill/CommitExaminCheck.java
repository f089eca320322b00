package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * The examine (勾稽) check of reports before they are submitted or when a list asks for it: the
 * examines of the reports' ranges evaluated (and their results stored); the failing reports are listed
 * in the result page eb_examinecheckresult.
 */
public class CommitExaminCheck {
    static final String RESULT_FORM = "eb_examinecheckresult";

    /** Checks the reports of the submit; true when all pass (a failure is shown). */
    public boolean batchCheckExamine(ExamineExecTypeEnum execType, CentralBillFilterInfo filterInfo, ApproveBillSubMitInfo submitInfo,
            IFormView view, IBgTaskExecutePlugin plugin) {
        List<Long> reportIds = new ArrayList<>();
        for (ApproveBillRptTemp temp : submitInfo.getRptTemps()) {
            if (temp.getRptId() != null) {
                reportIds.add(temp.getRptId());
            }
        }
        if (reportIds.isEmpty()) {
            return true;
        }
        Long modelId = submitInfo.getSubmitDims().getModelId();
        SchemeOrTaskReqeust reports = new SchemeOrTaskReqeust();
        reports.setReportProcessId(reportIds);
        ReportCheckRangeRequest rangeRequest = new ReportCheckRangeRequest();
        rangeRequest.setModel(modelId);
        List<SchemeOrTaskReqeust> reportList = new ArrayList<>(1);
        reportList.add(reports);
        rangeRequest.setReportList(reportList);
        MultiExamineCheckRequest request = new MultiExamineCheckRequest();
        request.setModelId(modelId);
        request.setReportCheckRangeList(ExamineCheckServiceImpl.getInstance().getReportCheckRange(rangeRequest));
        List<ExamineCheckReport> results = ExamineCheckServiceImpl.getInstance().multiCheck(request);
        return handleCheckReport(results, view, filterInfo, plugin, execType);
    }

    /**
     * Shows the results: the failing reports in the result page (its answer comes back to the
     * plug-in under "examinecheckresult"), else, for a check asked in a list, that all passed.
     * True when all pass.
     */
    public boolean handleCheckReport(List<ExamineCheckReport> results, IFormView view, CentralBillFilterInfo filterInfo, IFormPlugin plugin,
            ExamineExecTypeEnum execType) {
        List<Long> failed = new ArrayList<>();
        for (ExamineCheckReport result : results) {
            if (result.getExamineCheckResultEnum() != null && !result.getExamineCheckResultEnum().isPass() && result.getReportProcessId() != null) {
                failed.add(result.getReportProcessId());
            }
        }
        if (failed.isEmpty()) {
            if (execType != ExamineExecTypeEnum.Commit) {
                view.showSuccessNotification(ResManager.loadKDString("勾稽校验通过。", "CommitExaminCheck_0", "epm-eb-formplugin"));
            }
            return true;
        }
        List<String> names = new ArrayList<>(failed.size());
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "template.name,entity.name", new QFilter("id", "in", failed).toArray())) {
            names.add(row.getString("entity.name") + "-" + row.getString("template.name"));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RESULT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("reportProcessIds", failed);
        parameter.setCustomParam("execType", execType.name());
        if (filterInfo != null) {
            parameter.setCustomParam("centralBillFilterInfo", ObjectSerialUtil.toByteSerialized(filterInfo));
        }
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, "examinecheckresult"));
        }
        view.showTipNotification(ResManager.loadKDString("勾稽校验不通过：%s", "CommitExaminCheck_1", "epm-eb-formplugin", String.join("、", names)));
        view.showForm(parameter);
        return false;
    }

    /** Shows the results of the examine check of a submit from a page (a page's plug-in hears the result page's answer). */
    public boolean showExamineResult(ExamineExecTypeEnum execType, IFormPlugin plugin, IFormView view, List<ExamineCheckReport> results) {
        return handleCheckReport(results, view, null, plugin, execType);
    }
}
