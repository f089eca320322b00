package kd.epm.eb.formplugin.asynctask.workbench;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;
import kd.epm.eb.formplugin.workbench.WorkbenchPage;

public class WorkbenchExamineCheckTaskTest {
    private static String check(String examines) throws Exception {
        return Jobs.run(WorkbenchPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.workbench.WorkbenchExamineCheckTask',"
                + WorkbenchPage.page() + ",'cmd':'examine_check','param':'" + WorkbenchPage.param(9962L, 9963L) + "'}" + examines + "}"));
    }

    @Test
    public void checksTheReportOpenOnTheWorkbench() throws Exception {
        // 华西's 利润表 open on the page: of its two examines EX2 fails (100 - 80 >= 50); the results are stored and their panel opens
        String out = check("," + TaskPage.EXAMINES);
        assertTrue(out, out.contains("task done: kd.epm.eb.formplugin.asynctask.workbench.WorkbenchExamineCheckTask\ndata: {updateView=true, pageId=wbpage}"));
        assertTrue(out, out.contains("tip: 勾稽检查未通过。\nopened: eb_examine_cross [InContainer in showbizrulepanel, caption 勾稽检查结果,"));
        assertTrue(out, out.contains("reportprocess=9962, approvebillid=0, template=9991, examine=99502, status=50, leftvalue=20, symbol=>=, rightvalue=50,"));
        // No examine relates to the report: nothing to check, and the result panel stays closed
        out = check("");
        assertTrue(out, out.contains("tip: 未检测关联的勾稽关系，无需检查，可直接提交。") && out.contains("state: split_rpt_rule.down.hidden = true"));
    }
}
