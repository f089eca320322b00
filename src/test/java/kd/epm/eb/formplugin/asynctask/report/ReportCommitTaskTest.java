/*
 * Runs the report commit task on the task page of model 9901 and checks the step it moves to. Each
 * run is built from a serialized approval bill with one row per report. The main case asks to
 * confirm the bill's range. Other cases cover a report with no data and a failing examine check.
 */
package kd.epm.eb.formplugin.asynctask.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class ReportCommitTaskTest {
    /**
     * This shortcut skips the examine check (isNotCheckExamine true) and adds no examine data.
     */
    private static String commit(long orgId, long... reportIds) throws Exception {
        return commit("true", "", orgId, reportIds);
    }

    /** The same with the examine check asked for or not, and the examines given (the job's "data" and "sql"). */
    private static String commit(String notCheckExamine, String examines, long orgId, long... reportIds) throws Exception {
        // Each report becomes one ApproveBillRptTemp of the given org. Report 9963 gets template
        // 9992 and every other id gets 9991, so 9962 maps to 9991.
        List<ApproveBillRptTemp> temps = new ArrayList<>();
        for (long reportId : reportIds) {
            ApproveBillRptTemp temp = new ApproveBillRptTemp();
            temp.setRptId(reportId);
            temp.setOrgId(orgId);
            temp.setTempId(reportId == 9963L ? 9992L : 9991L);
            temps.add(temp);
        }
        // The submit dimensions carry model 9901 and the same org as every row.
        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(9901L);
        dims.setOrgId(orgId);
        ApproveBillSubMitInfo bill = new ApproveBillSubMitInfo();
        bill.setSubmitDims(dims);
        bill.setRptTemps(temps);
        // The bill and the view task parameter go into params as Base64 strings. examines is
        // appended after the params object closes, so it must begin with a comma or be empty.
        return Jobs.behindGate(TaskPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.report.ReportCommitTask',"
                + "'page':{'formId':'eb_executetask','plugin':'" + TaskPage.PLUGIN + "','pageId':'taskpage'},"
                + "'params':{'isOnlyExamineCheck':false,'isNotCheckExamine':" + notCheckExamine + ",'reportId':0,'bgmBill':'" + SerializationUtils.serializeToBase64(bill)
                + "','viewPluginTaskParam':'" + SerializationUtils.serializeToBase64(new ViewPluginTaskParam("taskpage", TaskPage.PLUGIN, true)) + "'}" + examines + "}"), "eb_executetask");
    }

    @Test
    public void asksToConfirmTheApprovalBillOfReportsThatHoldData() throws Exception {
        // Org 9942 with reports 9962 and 9963 passes, so the range selection form opens with the
        // report info.
        String out = commit(9942L, 9962L, 9963L);
        assertTrue(out, out.contains("page opened: eb_executetask (page taskpage)"));
        assertTrue(out, out.contains("opened: bgm_dimrangeselect [Modal, callback bgm_dimrangeselect to " + TaskPage.PLUGIN + "] {rptinfo="));
        // A report not prepared yet holds no data: nothing is submitted.
        out = commit(9941L, 9961L);
        // Org 9941's report 9961 gets a no-data tip and the range form stays closed.
        assertTrue(out, out.contains("tip: 报表华东-利润表的指标没有数据，不能提交。"));
        assertFalse(out, out.contains("bgm_dimrangeselect"));
        // With the examine check: 利润表's EX2 fails on 华西's figures, the failing report is listed and nothing is submitted.
        out = commit("false", "," + TaskPage.EXAMINES, 9942L, 9962L, 9963L);
        // Only report 9962 is listed in reportProcessIds, so 9963 passed its check.
        assertTrue(out, out.contains("tip: 勾稽校验不通过：华西-利润表\nopened: eb_examinecheckresult [Modal, callback examinecheckresult to " + TaskPage.PLUGIN
                + "] {reportProcessIds=[9962], execType=Commit}"));
        // A failed check opens the result page instead of the range form.
        assertFalse(out, out.contains("bgm_dimrangeselect"));
    }
}
