package kd.epm.eb.formplugin.report.excel.distask;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class ReportExportOrgExecutorTest {
    @Test
    public void noOrganisationsBookIsWrittenBehindTheLicenceGate() throws Exception {
        // each organisation's book is written by a sub-task of the export by organisation, which starts on the licensed task execution page: refused, no book
        String out = Jobs.run(TaskPage.with("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskExecutePlugin','formId':'eb_executetask','actions':[{'closed':{'actionId':'exportReportList',"
                + "'type':'kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest','objects':[{'exportTypeEnum':'EXPORT_BY_ORG',"
                + "'exportByOrgRange':'ALL','exportData':true}]}}]}"));
        assertTrue(out, out.contains("open cancelled: eb_executetask") && out.contains("No licence is available on this host.") && !out.contains("报表导出任务"));
    }
}
