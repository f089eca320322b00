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

    @Test
    public void aPageDimensionGivenAsAVariableTakesTheValueOfTheReportsSchemeAssignment() throws Exception {
        // Costs' page Metric is the variable @M; its report is of the assignment 99500000061, which gives @M the member Money
        String data = ReportExports.data(",'eb_periodvariable':[{'id':99500000071,'model':99500000000,'dimension':{'id':99500000012,'number':'Metric'},'number':'@M'}],"
                + "'epm_metricmembertree':[{'id':99500000025,'model':99500000000,'dimension':99500000012,'number':'Money','name':'Money','level':1}],"
                + "'eb_reportprocessquote':[{'id':99500000081,'model':99500000000,'reportprocess':99500000041,'processtype':'report','sourceid2':99500000061}]",
                "'templatetype':1,'data':'" + ReportExports.pageTemplate(new String[] {"Metric", "@M"}, "A1", "A2") + "'", "'templatetype':1,'data':'" + ReportExports.template("A3") + "'")
                .replace("'epm_dimension':[", "'epm_dimension':[{'id':99500000012,'model':99500000000,'number':'Metric','name':'Metric','membermodel':'epm_metricmembertree','dseq':2},")
                .replace("'sql':[", "'sql':['create table if not exists t_eb_schemevariable (fid bigint, fdimension bigint, fvariablenumber bigint, fvariablejsontext varchar(200))',"
                        + "'insert into t_eb_schemevariable values (99500000061, 99500000012, 99500000071, $${\\u0022number\\u0022:\\u0022Money\\u0022}$$)',");
        String out = ReportExports.exportData("'reportProcessIdSet':'[99500000041,99500000042]',", data, ",'defaults':{'bgm_reportexport':{'isincludepagedim':true}}");
        assertTrue(out, out.contains("status=2, progress=100%"));
        String book = ReportExports.book(out);
        assertTrue(book, book.contains("Costs_Org 1: A1=Entity B1=Metric A2=Org 1 B2=Money B3=V1"));
    }
}
