/*
 * Runs the examine-check task on the eb_executetask page through Jobs.behindGate, with itemKey
 * examine_check and a page built by TaskPage.page, once with a report open and once without.
 */
package kd.epm.eb.formplugin.asynctask.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class ReportExamineCheckTaskTest {
    private static String check(boolean reportOpened) throws Exception {
        // TaskPage.page(reportOpened) supplies the page section, so the same JSON serves both
        // cases.
        return Jobs.behindGate(TaskPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.report.ReportExamineCheckTask',"
                + TaskPage.page(reportOpened) + ",'itemKey':'examine_check'}}"), "eb_executetask");
    }

    @Test
    public void checksTheReportOpenOnTheTaskPage() throws Exception {
        String out = check(true);
        // With a report open, the output shows reporttab.current being set, then the pass message
        // and a true return value.
        assertTrue(out, out.contains("state: reporttab.current = 9932_9991_4"));
        assertTrue(out, out.contains("success: 勾稽检查已通过。\n"));
        assertTrue(out, out.contains("returned: true"));
        // Without a report open there is nothing to check.
        out = check(false);
        assertTrue(out, out.contains("tip: 请先保存报表后，再进行勾稽检查。"));
        // Without a report, the tip replaces the pass message.
        assertFalse(out, out.contains("勾稽检查已通过"));
    }
}
