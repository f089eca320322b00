/*
 * Runs the workbench report commit task on the reports chosen on the workbench page. The test
 * decodes the range request it opens, or checks that a failed examine stops it. The chosen report
 * ids go through WorkbenchPage.param. Examine data can be appended to the run.
 */
package kd.epm.eb.formplugin.asynctask.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;
import kd.epm.eb.formplugin.workbench.WorkbenchPage;

public class WorkbenchReportCommitTaskTest {
    /**
     * isCommitOrg is false here, so the submit is asked for by report. examines must be empty or
     * start with a comma.
     */
    private static String commit(String examines, Long... reports) throws Exception {
        return Jobs.run(WorkbenchPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.workbench.WorkbenchReportCommitTask',"
                + WorkbenchPage.page() + ",'cmd':'btn_commit','isCommitOrg':false,'param':'" + WorkbenchPage.param(reports) + "'}" + examines + "}"));
    }

    @Test
    public void asksForTheRangeOfTheReportsChosen() throws Exception {
        String out = commit("", 9962L, 9963L);
        // 华西's two reports pass the checks: the submit asks for its range, with both reports of 华西
        Matcher opened = Pattern.compile("opened: bgm_dimrangeselect \\[Modal, callback bgm_dimrangeselect to " + WorkbenchPage.PLUGIN
                + "\\] \\{rptinfo=(\\S+), submitType=btn_commit\\}").matcher(out);
        // find() locates the range form line, and group(1) captures the Base64 rptinfo up to the
        // first whitespace.
        assertTrue(out, opened.find());
        // rptinfo decodes to a list of submit infos, one per bill to submit.
        List<ApproveBillSubMitInfo> submits = SerializationUtils.deSerializeFromBase64(opened.group(1));
        // Both reports belong to org 9942, so they form one submit.
        assertEquals(1, submits.size());
        assertEquals(Long.valueOf(9942L), submits.get(0).getSubmitDims().getOrgId());
        List<Long> reports = submits.get(0).getRptTemps().stream().map(ApproveBillRptTemp::getRptId).collect(Collectors.toList());
        // The rows keep the order the reports were chosen in.
        assertEquals("[9962, 9963]", reports.toString());
        // None chosen: nothing to submit.
        out = commit("");
        // With no reports, the range form never opens.
        assertFalse(out, out.contains("opened: bgm_dimrangeselect"));
        // 利润表's examine EX2 fails on 华西's figures: nothing is submitted
        out = commit("," + TaskPage.EXAMINES, 9962L, 9963L);
        // The result page carries key=commit.
        assertTrue(out, out.contains("tip: 勾稽检查未通过。\nopened: eb_examine_result [Modal, caption 勾稽检查结果,") && out.contains("key=commit,"));
        assertFalse(out, out.contains("opened: bgm_dimrangeselect"));
    }
}
