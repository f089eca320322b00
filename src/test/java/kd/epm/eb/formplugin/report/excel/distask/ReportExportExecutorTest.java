/*
 * Runs the two-report export as distributed tasks with at most one sheet allowed. The export log
 * then records status 1 at 0% progress with the limit message, and no file url is kept.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.report.excel.ReportExports;

public class ReportExportExecutorTest {

    @Test
    public void aFailedExportEndsItsSubTaskWithTheReasonInTheExportLog() throws Exception {
        String out = ReportExports.distributed("'reportProcessIdSet':'[99500000041,99500000042]',", ",'defaults':{'bgm_reportexport':{'maxexportsheet':'1'}}");
        assertTrue(out, out.contains("status=1, progress=0%") && out.contains("errormsg=导出失败，请联系管理员处理：导出数量超过了最大数量1限制，请减少导出报表数。")
                && !out.contains("url="));
    }
}
