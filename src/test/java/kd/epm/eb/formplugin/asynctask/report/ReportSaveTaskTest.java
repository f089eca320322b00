package kd.epm.eb.formplugin.asynctask.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class ReportSaveTaskTest {
    @Test
    public void savesTheReportOpenOnTheTaskPage() throws Exception {
        String out = Jobs.behindGate(TaskPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.report.ReportSaveTask'," + TaskPage.page(true) + "}}"), "eb_executetask");
        assertTrue(out, out.contains("task done: kd.epm.eb.formplugin.asynctask.report.ReportSaveTask\ndata: {updateView=true, pageId=taskpage}"));
        // The report of 华西's 利润表 with its two accounts is saved, then shown again.
        assertTrue(out, out.contains("state: reporttab.current = 9932_9991_4"));
        assertTrue(out, out.contains("success: 保存成功。"));
        assertTrue(out, out.matches("(?s).*success: 保存成功。.*report.updateCellValue\\[\\[\\{r=1, c=1, v=null\\}, \\{r=2, c=1, v=null\\}\\]\\].*"));
    }
}
