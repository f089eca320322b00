package kd.epm.eb.formplugin.report.excel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BgmReportExportDataPluginTest {

    @Test
    public void exportsEachReportToASheetWithItsFigures() throws Exception {
        String out = ReportExports.export("'reportProcessIdSet':'[99500000041,99500000042]',", "", "");
        assertTrue(out, out.contains("success: 报表导出任务已成功提交，请注意下载列表中的导出进度。"));
        assertTrue(out, out.contains("status=2, progress=100%"));
        String book = ReportExports.book(out);
        assertTrue(book, book.contains("Costs_Org 1: B1=V1 A2=A1 B2=100.0 A3=A2 B3=200.0\n"));
        assertTrue(book, book.contains("Sales_Org 1: B1=V1 A2=A3 B2=300.0\n"));
        out = ReportExports.export("", "", "");
        assertTrue(out, out.contains("error: 请选择要导出的报表。") && !out.contains("eb_exportfilelist"));
    }
}
