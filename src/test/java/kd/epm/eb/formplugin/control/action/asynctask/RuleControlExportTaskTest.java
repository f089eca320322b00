/*
 * Runs the rule export task as the rule list page would start it, over rules R1 and R2 of model
 * 19101 merged into the import test's shared data. It then opens the workbook written and compares
 * header cells and one flattened text line per rule row.
 */
package kd.epm.eb.formplugin.control.action.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.control.RuleControlImportPluginTest;
import kd.epm.eb.formplugin.control.RuleControlListPlugin;

public class RuleControlExportTaskTest {
    /** The rules R1 (A1, P1, E1 and E2) and R2 (A1 and A2, P2, E2) of the model 19101. */
    static final String RULES = "'eb_bgcontrolrulemain':[{'id':19201,'model':19101,'bussmodel':0,'number':'R1','periodclassify':'1','controltype':'1',"
            + "'coefficient':1.5,'isbeyond':true,'status':true,'illustrate':'note','effectivedate':'2026-01-01','accounts':[{'account':19121}],"
            + "'dimentions':[{'userdefineddimid1':19113,'userdefined1':19141}]},"
            + "{'id':19202,'model':19101,'bussmodel':0,'number':'R2','periodclassify':'1','controltype':'3','coefficient':1,'isbeyond':false,'status':true,"
            + "'accounts':[{'account':19121},{'account':19122}],'dimentions':[{'userdefineddimid1':19113,'userdefined1':19142}]}],"
            + "'eb_bgcontrolruleorg':[{'id':19211,'controlrulemainid':19201,'memberid':19131,'number':'E1','name':'Org 1','type':'1'},"
            + "{'id':19212,'controlrulemainid':19201,'memberid':19132,'number':'E2','name':'Org 2','type':'1'},"
            + "{'id':19213,'controlrulemainid':19202,'memberid':19132,'number':'E2','name':'Org 2','type':'1'}],";

    /** The task on the list of the rules (the rows selected), as its page's toolbar starts it. */
    static String run(String task, String selected, String params) throws Exception {
        // The serialized ViewPluginTaskParam carries page id p1 and the list plugin's class name,
        // the same pageId the page entry declares. RULES is inserted just after the opening of the
        // data object in the import test's DATA, so its rows join that data.
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.control.action.asynctask." + task + "',"
                + "'page':{'formId':'eb_rulecontrollist','billFormId':'eb_bgcontrolrulemain','selected':[" + selected + "],"
                + "'plugin':'kd.epm.eb.formplugin.control.RuleControlListPlugin','pageId':'p1','params':{'model':19101}},"
                + "'params':{" + params + "'viewPluginTaskParam':'" + SerializationUtils.serializeToBase64(new ViewPluginTaskParam("p1",
                        RuleControlListPlugin.class.getName())) + "'}," + RuleControlImportPluginTest.DATA.replace("'data':{", "'data':{" + RULES) + "}");
    }

    @Test
    public void exportsTheRulesInTheImportTemplate() throws Exception {
        // An empty selection still exports both rules, R1 on row 4 and R2 on row 5.
        String out = run("RuleControlExportTask", "", "");
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Jobs.file(out)))) {
            assertEquals("M1", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            assertEquals("项目#PJ.number", book.getSheetAt(0).getRow(3).getCell(7).getStringCellValue());
            // Multi-valued cells join their values with commas, as R1's orgs show: E1,E2 and Org
            // 1,Org 2.
            assertEquals("R1 差旅费 A1 Project 1 P1 is detail to month 月度控制 1.5 是 E1,E2 Org 1,Org 2 note 2026/01/01", row(book.getSheetAt(0).getRow(4)));
            assertEquals("R2 差旅费,办公费 A1,A2 Project 2 P2 is detail to month 年度控制 1 否 E2 Org 2", row(book.getSheetAt(0).getRow(5)));
            // getLastRowNum is zero-based, so 5 means nothing follows R2's row.
            assertEquals(5, book.getSheetAt(0).getLastRowNum());
        }
    }

    /**
     * Flattens a row into one line by walking columns up to getLastCellNum, which is one past the
     * last cell. A missing cell counts as empty, and each non-empty cell after the first text gets
     * one leading space, so empty cells leave no gaps. For example, 'R2', '' and '否' give 'R2 否'.
     * Every present cell must be a string cell, since POI's getStringCellValue fails on numeric
     * cells.
     */
    private static String row(Row row) {
        StringBuilder text = new StringBuilder();
        for (int col = 0; col < row.getLastCellNum(); col++) {
            String cell = row.getCell(col) == null ? "" : row.getCell(col).getStringCellValue();
            text.append(cell.isEmpty() || text.length() == 0 ? "" : " ").append(cell);
        }
        return text.toString();
    }
}
