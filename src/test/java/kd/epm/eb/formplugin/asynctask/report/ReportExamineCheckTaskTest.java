package kd.epm.eb.formplugin.asynctask.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class ReportExamineCheckTaskTest {
    private static String check(boolean reportOpened, String examines) throws Exception {
        return Jobs.behindGate(TaskPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.report.ReportExamineCheckTask',"
                + TaskPage.page(reportOpened) + ",'itemKey':'examine_check'}" + examines + "}"), "eb_executetask");
    }

    @Test
    public void checksTheReportOpenOnTheTaskPage() throws Exception {
        // 利润表's two examines on 华西's figures (收入 100, 成本 80): 100 > 80 passes, 100 - 80 >= 50 fails; each result is stored
        String out = check(true, "," + TaskPage.EXAMINES);
        assertTrue(out, out.contains("state: reporttab.current = 9932_9991_4"));
        assertTrue(out, out.contains("tip: 勾稽检查未通过。\n") && out.contains("returned: false"));
        assertTrue(out, out.contains("status=10, leftvalue=100, symbol=>, rightvalue=80, difference=20,")
                && out.contains("status=50, leftvalue=20, symbol=>=, rightvalue=50, difference=-30,"));
        // No examine of the template (费用表 has one): nothing to check, the report may be submitted; 费用表 is not checked.
        out = check(true, ",'data':{'eb_examine':[{'id':99531,'number':'EXO','name':'成本低于50','model':9901,'template':9992,'formula':'[A2]<50'}]}");
        assertTrue(out, out.contains("tip: 未检测关联的勾稽关系，无需检查，可直接提交。") && out.contains("returned: true"));
        assertFalse(out, out.contains("saved: eb_examine_result_report"));
        // Without a report open there is nothing to check.
        out = check(false, "");
        assertTrue(out, out.contains("tip: 请先保存报表后，再进行勾稽检查。"));
        assertFalse(out, out.contains("勾稽检查已通过"));
    }
}
