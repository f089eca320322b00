/*
 * With isincludepagedim on, each exported sheet starts with the page dimension Entity and its
 * member Org 1 in rows 1 and 2. The version header then falls to row 3 and the figures to rows 4
 * and 5.
 */
package kd.epm.eb.formplugin.report.excel.command;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.report.excel.ReportExports;

public class POIExportCommandTest {

    @Test
    public void theExportPutsThePageMembersAboveEachReport() throws Exception {
        String out = ReportExports.export("'reportProcessIdSet':'[99500000041,99500000042]',", "", ",'defaults':{'bgm_reportexport':{'isincludepagedim':true}}");
        String book = ReportExports.book(out);
        assertTrue(book, book.equals("Costs_Org 1: A1=Entity A2=Org 1 B3=V1 A4=A1 B4=100.0 A5=A2 B5=200.0\nSales_Org 1: A1=Entity A2=Org 1 B3=V1 A4=A3 B4=300.0\n"));
    }
}
