package kd.epm.eb.formplugin.bgadjust.budgetform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.StringJoiner;

import org.junit.Test;

import kd.bos.portal.util.SerializationUtils;
import kd.epm.eb.common.adjust.AdjustDimMem;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.report.reportview.FixReportProcessTest;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPluginTest;

public class BudgetFormFixReportProcessTest {
    private static final String SPLIT = "'splitcontainerap':'kd.bos.form.control.SplitContainer','report':'kd.bos.form.spread.Spread',";
    private static final String LAYOUT = "'splitcontainerap','report',";

    /** The budget form opened from the adjustment bill's add-row page, with the bill's fixed report; the user's actions on its spread. */
    private static String budgetForm(String actions) throws Exception {
        String template = FixReportProcessTest.template(97332L, null, "A1", "A2");
        return Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation',"
                + "'parentFormId':['bgm_adjustbill','bgm_adjust_addrow'],'parentParams':{'isBudgetForm':'true'},'params':{'model':97332,'source':201,'BILL_PROCESSID':'[3011200000000]'},"
                + ReportPreparationListPluginTest.PAGE.replace("'controls':{", "'controls':{" + SPLIT).replace("'bgm_rptpreparation':['", "'bgm_rptpreparation':[" + LAYOUT + "'")
                        .replace("'fields':{", "'fields':{'bgm_adjustbill':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel'},")
                + ReportPreparationListPluginTest.DATA.replace("'templatetype':'1','templatecatalog':801}", "'templatetype':'4','dataset':0,'data':'" + template + "','templatecatalog':801}")
                        .replace("{'id':30112,", "{'id':3011200000000,").replace("'data':{", "'data':{'eb_businessmodel':[{'id':97501,'number':'B1','model':97332}],")
                + "'defaults':{'bgm_adjustbill':{'model':97332,'bizmodel':97501}},'actions':[" + actions + "]}", "bgm_rptpreparation", "bgm_adjust_addrow");
    }

    /**
     * Behind the licence gate: the budget form (the report preparation list opened from the adjustment bill's add-row page) opens the
     * bill's fixed report (its process ids as JSON: ids beyond an int, as the host's).
     */
    @Test
    public void theBudgetFormOpensTheBillsFixedReport() throws Exception {
        String out = budgetForm("");
        // the bill's report in a tab of its own, its fixed template laid out; the budget form locks the sheet and hides every context menu item
        assertTrue(out, out.contains("items=[{id=3011200000000, type=tabpage, name=华西 利润表, items=[]}]") && out.contains("client action: report.rebuildSpread[null]"));
        assertTrue(out, out.contains("client action: report.lockSheets[[Sheet1]]\nclient action: report.hideContextMenuItems[[SORT, SLICERSORTASCEND, SLICERSORTDESCEND, CLEARCONTENTS,"));
        assertTrue(out, out.contains("DELETEROWORCOLUMNS, INSERTROWORCOLUMNS, INSERTFLOATROWS, CELLSFORMAT], null]") && !out.contains("updateCellValue["));
    }

    /**
     * The user picks A2:B3 of the bill's report: the add-row page caches the cells by their members (the two header cells, with the page
     * member only, as one combination) and their count; a double-click on the locked B2 passes it to the bill, which finds no metric in it.
     */
    @Test
    public void thePickedCellsGoToTheAddRowPageAndADoubleClickedCellToTheBill() throws Exception {
        String out = budgetForm("{'spreadEvent':['report','cellClick',[{'r':1,'c':0,'er':2,'ec':1}]]},{'spreadEvent':['report','doubleClickLockedCell',[{'r':1,'c':1}]]}");
        assertTrue(out, out.contains("parent bgm_adjust_addrow cached: rptCellCountCache = 4\n"));
        String cached = out.replaceAll("(?s).*parent bgm_adjust_addrow cached: rptDimMemberCache = (\\S+).*", "$1");
        StringJoiner cells = new StringJoiner(" ");
        ((Map<AdjustDimMem, Object>) SerializationUtils.deSerializeFromBase64(cached)).forEach((cell, positions) -> cells.add(cell.getDimMemMap() + "=" + positions));
        assertEquals("{Entity=E1}=[A2, A3] {Entity=E1, Account=A1, Version=V1}=[B2] {Entity=E1, Account=A2, Version=V1}=[B3]", cells.toString());
        assertTrue(out, out.contains("parent bgm_adjustbill: message: 已选择1个有效单元格，0个添加成功，1个添加失败，失败详情： / 1个单元格的维度组合不完整：B2"));
    }
}
