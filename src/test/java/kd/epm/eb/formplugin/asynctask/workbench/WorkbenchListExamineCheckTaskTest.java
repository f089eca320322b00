package kd.epm.eb.formplugin.asynctask.workbench;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;
import kd.epm.eb.formplugin.workbench.WorkbenchPage;

public class WorkbenchListExamineCheckTaskTest {
    private static String check(String examines, Long... reports) throws Exception {
        return Jobs.run(WorkbenchPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.workbench.WorkbenchListExamineCheckTask',"
                + WorkbenchPage.page() + ",'cmd':'examine_check','param':'" + WorkbenchPage.param(reports) + "'}" + examines + "}"));
    }

    @Test
    public void checksTheReportsChosenOnTheWorkbench() throws Exception {
        // 华西's two reports of the task pack: no check rule relates them
        String out = check("", 9962L, 9963L);
        assertTrue(out, out.contains("task done: kd.epm.eb.formplugin.asynctask.workbench.WorkbenchListExamineCheckTask\n"));
        assertTrue(out, out.contains("tip: 未检测关联的勾稽关系。"));
        // None chosen: nothing to check.
        out = check("");
        assertTrue(out, out.contains("tip: 请选择报表。"));
        // 利润表's examines (its request written to the log as JSON): EX2 fails on 华西's figures, the result page opens on 9962
        out = check("," + TaskPage.EXAMINES, 9962L, 9963L);
        assertTrue(out, out.contains("tip: 勾稽检查未通过。\nopened: eb_examine_result [Modal, caption 勾稽检查结果, callback examineCheckResult to "
                + WorkbenchPage.PLUGIN + "] {examineCheckReport=[{\"examineCheckResultEnum\":\"NoPass\",\"approveBillId\":0,\"reportProcessId\":9962}]"));
        assertTrue(out, out.contains("examine=99502, status=50, leftvalue=20, symbol=>=, rightvalue=50, difference=-30,"));
    }
}
