package kd.epm.eb.formplugin.bgadjust.budgetform;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.report.reportview.FixReportProcessTest;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPluginTest;

public class BudgetFormFixReportProcessTest {
    private static final String SPLIT = "'splitcontainerap':'kd.bos.form.control.SplitContainer',";
    private static final String LAYOUT = "'splitcontainerap',";

    /**
     * Behind the licence gate: the budget form (the report preparation list opened from the adjustment bill's add-row page) opens the
     * bill's fixed report (its process ids as JSON: ids beyond an int, as the host's).
     */
    @Test
    public void theBudgetFormOpensTheBillsFixedReport() throws Exception {
        String template = FixReportProcessTest.template(97332L, null, "A1", "A2");
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation',"
                + "'parentFormId':'bgm_adjust_addrow','parentParams':{'isBudgetForm':'true'},'params':{'model':97332,'source':201,'BILL_PROCESSID':'[3011200000000]'},"
                + ReportPreparationListPluginTest.PAGE.replace("'controls':{", "'controls':{" + SPLIT).replace("'bgm_rptpreparation':['", "'bgm_rptpreparation':[" + LAYOUT + "'") + ReportPreparationListPluginTest.DATA
                        .replace("'templatetype':'1','templatecatalog':801}", "'templatetype':'4','dataset':0,'data':'" + template + "','templatecatalog':801}")
                        .replace("{'id':30112,", "{'id':3011200000000,")
                + "'actions':[]}", "bgm_rptpreparation", "bgm_adjust_addrow");
        // the bill's report in a tab of its own, its fixed template laid out; the budget form locks the sheet and hides every context menu item
        assertTrue(out, out.contains("items=[{id=3011200000000, type=tabpage, name=华西 利润表, items=[]}]") && out.contains("client action: report.rebuildSpread[null]"));
        assertTrue(out, out.contains("client action: report.lockSheets[[Sheet1]]\nclient action: report.hideContextMenuItems[[SORT, SLICERSORTASCEND, SLICERSORTDESCEND, CLEARCONTENTS,"));
        assertTrue(out, out.contains("DELETEROWORCOLUMNS, INSERTROWORCOLUMNS, INSERTFLOATROWS, CELLSFORMAT], null]") && !out.contains("updateCellValue["));
    }
}
