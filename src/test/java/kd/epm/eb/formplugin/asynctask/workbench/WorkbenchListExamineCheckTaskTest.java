/*
 * Runs the workbench list examine-check task through Jobs.run for a chosen set of reports passed
 * through WorkbenchPage.param. It checks the tip for two reports that no rule relates, and the tip
 * for an empty choice.
 */
package kd.epm.eb.formplugin.asynctask.workbench;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.workbench.WorkbenchPage;

public class WorkbenchListExamineCheckTaskTest {
    /**
     * The varargs allow a call with no ids, which the second case uses to pass an empty choice.
     */
    private static String check(Long... reports) throws Exception {
        return Jobs.run(WorkbenchPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.workbench.WorkbenchListExamineCheckTask',"
                + WorkbenchPage.page() + ",'cmd':'examine_check','param':'" + WorkbenchPage.param(reports) + "'}}"));
    }

    @Test
    public void checksTheReportsChosenOnTheWorkbench() throws Exception {
        // 华西's two reports of the task pack: no check rule relates them
        String out = check(9962L, 9963L);
        assertTrue(out, out.contains("task done: kd.epm.eb.formplugin.asynctask.workbench.WorkbenchListExamineCheckTask\n"));
        // The task still finishes, but it prints the tip that no related check rule was found.
        assertTrue(out, out.contains("tip: 未检测关联的勾稽关系。"));
        // None chosen: nothing to check.
        out = check();
        assertTrue(out, out.contains("tip: 请选择报表。"));
    }
}
