/*
 * Exports the two reports with a per-report cell limit of 1, so Costs is left out with an error
 * while Sales alone fills the book.
 */
package kd.epm.eb.formplugin.report.excel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class POIDynamicReportProcessTest {

    @Test
    public void aReportOfMoreFiguresThanTheExportTakesIsLeftOut() throws Exception {
        String out = ReportExports.export("'reportProcessIdSet':'[99500000041,99500000042]',", "", ",'defaults':{'bgm_reportexport':{'maxexportsize':'1'}}");
        assertTrue(out, out.contains("status=3") && out.contains("errormsg=报表：模板：T1 Costs，组织：E1 Org 1 超过单个报表导出的最大单元格限制1，不允许导出。"));
        String book = ReportExports.book(out);
        assertTrue(book, book.equals("Sales_Org 1: B1=V1 A2=A3 B2=300.0\n"));
    }
}
