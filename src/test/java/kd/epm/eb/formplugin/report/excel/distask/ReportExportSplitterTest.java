/*
 * Checks that a distributed export of two report process ids ends as one sub-task at status 2 and
 * 100% progress, and that its workbook holds one sheet per report.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.report.excel.ReportExports;

public class ReportExportSplitterTest {

    @Test
    public void theDistributedExportRunsTheWholeRequestAsOneSubTask() throws Exception {
        String out = ReportExports.distributed("'reportProcessIdSet':'[99500000041,99500000042]',", "");
        assertTrue(out, out.contains("taskid=") && out.contains("status=2, progress=100%"));
        // The book text lists each sheet as its name, then its cells as reference=value, ending
        // with a newline.
        String book = ReportExports.book(out);
        assertTrue(book, book.equals("Costs_Org 1: B1=V1 A2=A1 B2=100.0 A3=A2 B3=200.0\nSales_Org 1: B1=V1 A2=A3 B2=300.0\n"));
    }
}
