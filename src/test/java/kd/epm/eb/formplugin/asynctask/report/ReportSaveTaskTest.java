package kd.epm.eb.formplugin.asynctask.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class ReportSaveTaskTest {
    @Test
    public void theTaskPageItWorksOnIsBehindTheLicenceGate() throws Exception {
        // the save works on the report open on the task execution page (eb_executetask), which the budget management
        // application licenses: the page is refused and the task does not run
        String out = Jobs.run(TaskPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.report.ReportSaveTask'," + TaskPage.page(true) + "}}"));
        assertTrue(out, out.contains("open cancelled: eb_executetask") && out.contains("No licence is available on this host.") && !out.contains("task done"));
    }
}
