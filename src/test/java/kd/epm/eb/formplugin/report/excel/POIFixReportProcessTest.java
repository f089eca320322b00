/*
 * Exports the two reports on fixed templates of type 4, once with export records for both
 * templates and once without them.
 */
package kd.epm.eb.formplugin.report.excel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.report.reportview.FixReportProcessTest;

public class POIFixReportProcessTest {

    @Test
    public void exportsTheFixedReportsWithTheFiguresOfTheirAreas() throws Exception {
        String costs = "'templatetype':4,'data':'" + FixReportProcessTest.template(99500000000L, null, "A1", "A2") + "'";
        String sales = "'templatetype':4,'data':'" + FixReportProcessTest.template(99500000000L, null, "A3") + "'";
        // eb_exportinfo ties one record to each template, 99500000031 and 99500000032; with these
        // present the export writes only the area figures.
        String published = ",'eb_exportinfo':[{'id':99500000061,'template':99500000031},{'id':99500000062,'template':99500000032}]";
        String out = ReportExports.exportData("'reportProcessIdSet':'[99500000041,99500000042]',", ReportExports.data(published, costs, sales), "");
        String book = ReportExports.book(out);
        assertTrue(book, book.equals("Costs_Org 1: B2=100.0 B3=200.0\nSales_Org 1: B2=300.0\n"));
        // Without these records the export ends with status 1 and asks for the templates to be
        // previewed, published or upgraded first.
        out = ReportExports.exportData("'reportProcessIdSet':'[99500000041,99500000042]',", ReportExports.data("", costs, sales), "");
        assertTrue(out, out.contains("status=1") && out.contains("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。"));
    }
}
