/*
 * Validates the reports chosen in the workbench and, if they pass, opens the bgm_dimrangeselect
 * confirm form for submission. Validation runs in two passes. The first checks every report's
 * templates and rejects a batch made up only of analysis templates. The second runs the metric
 * not-null check and, unless turned off by a parameter, the examine check, stopping at the first
 * report that fails. Errors go into one OperationResult shown on the form, and nothing is returned
 * to the caller. The close callback of the confirm form goes to the parent plugin.
 */
package kd.epm.eb.formplugin.workbench.command.click;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheck;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 工作台报表提交
 */
public class ReportCommitCommand extends AbstractReportCommand {

    public ReportCommitCommand(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // The button key "commit" and organisation flag false are passed here, but a subclass may
        // override getApproveBillSubMitInfoList and ignore both arguments.
        List<ApproveBillSubMitInfo> submitReportList = getApproveBillSubMitInfoList(param, "commit", false);
        if (validateSubmitReport(param, submitReportList)) {
            // The submitType cache entry is written only after validation passes, just before the
            // confirm form opens.
            this.getFormView().getPageCache().put("submitType", this.getCmd());
            CommitCommandUtil.showConfirmFormWithCloseCallBack(submitReportList, this.getFormView(), "bgm_dimrangeselect", this.getParentPlugin());
        }
        // Always returns null, since the outcome comes back through the confirm form's close
        // callback.
        return null;
    }

    /**
     * Returns true only if every check passes for every report. On any failure it has already
     * shown the errors or other feedback, so the caller only needs to skip opening the confirm
     * form.
     */
    private boolean validateSubmitReport(CommandParam param, List<ApproveBillSubMitInfo> submitReportList) {
        // An empty or null list fails quietly with no message. This also keeps the list size at
        // least one for the analysis-count comparison below.
        if (CollectionUtils.isEmpty(submitReportList)) {
            return false;
        }
        CommitCheck commitCheck = new CommitCheck();
        ExamineCheckCommand examineCheckCommand = new ExamineCheckCommand(this.getCmd(), this.getFormView(), this.getParentPlugin());
        MetricNotNullCheck metricNotNullCheck = new MetricNotNullCheck();

        OperationResult result = new OperationResult();
        result.setMessageType(1);
        try {
            boolean checkAllPass = true;
            int analysisCount = 0;
            for (ApproveBillSubMitInfo submitReport : submitReportList) {
                // The check returns true when a report fails and adds its errors to result. The
                // loop keeps going after a failure so that errors from all reports are collected
                // and shown together.
                boolean checkFailed = commitCheck.checkCommitRptTempNotValiad(submitReport, null, result);
                if (checkFailed) {
                    checkAllPass = false;
                }
                Collection<ApproveBillRptTemp> rptTemps = submitReport.getRptTemps();
                // A report counts as an analysis report only when its template collection exists
                // but is empty. A null collection is not counted.
                if (rptTemps != null && rptTemps.size() == 0) {
                    analysisCount++;
                }
            }
            // For example, with three reports whose template collections are all empty, the count
            // is 3, which equals the size of 3, so the batch is rejected. If only two of the three
            // are empty, the batch moves on to the checkAllPass test.
            if (analysisCount == submitReportList.size()) {
                String title = ResManager.loadKDString("提交失败：", "BgApplyBillPlugin_8", "epm-eb-formplugin");
                String message = ResManager.loadKDString("分析模板的报表不允许提交。", "CommitCommandCommon_6", "epm-eb-formplugin");
                ApproveBillCommon.addErrIntoResult(title, message, result);
                CommitCommandUtil.showErrInfo(result, getFormView());
                return false;
            }
            if (!checkAllPass) {
                CommitCommandUtil.showErrInfo(result, getFormView());
                return false;
            }

            // The second pass only runs after the whole first pass succeeds, and it returns false
            // at the first report that fails either check.
            for (ApproveBillSubMitInfo submitReport : submitReportList) {
                boolean isMetricNotNull = metricNotNullCheck.batchCheckExamine(submitReport, getFormView(), getParentPlugin(), param.getModelId());
                if (!isMetricNotNull) {
                    return false;
                }
                // The parameter table is queried again on every loop iteration.
                if (isSubmitExamineCheck()) {
                    Map<String, Object> examineResult = examineCheckCommand.execute(param);
                    boolean checkExaminePass = true;
                    if (MapUtils.isNotEmpty(examineResult)) {
                        // A missing examineCheckResult key counts as a pass. Any value other than
                        // the text true, in any letter case, counts as a failure.
                        checkExaminePass = Boolean.parseBoolean(examineResult.getOrDefault("examineCheckResult", "true").toString());
                    }
                    if (!checkExaminePass) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from either pass is logged and shown as an error with its message, and
            // the submission does not go ahead.
            log.error("validateSubmitReport error: " + ex);
            ApproveBillCommon.addErrIntoResult("Error", ex.getMessage(), result);
            CommitCommandUtil.showErrInfo(result, getFormView());
            return false;
        }
        return true;
    }

    /**
     * The examine check stays on by default. It is turned off only when the SUBMIT_NOT_EXAMINE
     * parameter row holds the value "1". A missing table, no matching row, any other value, or a
     * query exception all leave it on.
     */
    private boolean isSubmitExamineCheck() {
        boolean verify = true;
        try {
            if (SqlBatchUtils.hasTable("T_EB_PARAM")) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid, fvalue from t_eb_param where fnumber = ?",
                        new Object[]{"SUBMIT_NOT_EXAMINE"});
                try (DataSet ds = DB.queryDataSet("queryParams", BgBaseConstant.epm, sql)) {
                    // Only the first matching row is read, and any further rows are ignored.
                    if (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        String value = row.getString("fvalue");
                        if ("1".equals(value)) {
                            verify = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error("isExamineCheckForSubmit error: " + ex);
        }
        return verify;
    }

    /**
     * This method is public so subclasses can change how submit candidates are collected, and it
     * hands the work to ReportCommandHelper.
     */
    public List<ApproveBillSubMitInfo> getApproveBillSubMitInfoList(CommandParam commandParam, String btnKey, boolean isCommitOrg) {
        return ReportCommandHelper.getApproveBillSubMitInfoList(commandParam, btnKey, isCommitOrg);
    }

}
