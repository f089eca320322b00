/*
 * Runs the workbench examine-check task once through Jobs.run, with reports 9962 and 9963 as its
 * param. It checks that the task ends with updateView for page wbpage, reports a passing check and
 * keeps split_rpt_rule.down hidden.
 */
package kd.epm.eb.formplugin.asynctask.workbench;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.workbench.WorkbenchPage;

public class WorkbenchExamineCheckTaskTest {
    @Test
    public void checksTheReportOpenOnTheWorkbench() throws Exception {
        // Unlike the task-page tests, this run goes through Jobs.run rather than Jobs.behindGate.
        String out = Jobs.run(WorkbenchPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.workbench.WorkbenchExamineCheckTask',"
                + WorkbenchPage.page() + ",'cmd':'examine_check','param':'" + WorkbenchPage.param(9962L, 9963L) + "'}}"));
        assertTrue(out, out.contains("task done: kd.epm.eb.formplugin.asynctask.workbench.WorkbenchExamineCheckTask\ndata: {updateView=true, pageId=wbpage}"));
        // 华西's 利润表 open on the page is checked (no rule fails), and the result panel stays closed
        assertTrue(out, out.contains("success: 勾稽检查已通过。\n"));
        assertTrue(out, out.contains("state: split_rpt_rule.down.hidden = true"));
    }
}
