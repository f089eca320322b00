/*
 * Runs the import page plugin with RuleBatchImportCheckFunction as its check, against the
 * RuleCaseData model, and uploads a sheet with the columns Account and Entity. The check receives
 * a rule batch plan, serialized into checkParamString, so a test can start from a plan that
 * already holds many cells. Rows whose members all exist give a btnok result and close the page.
 * Bad rows give an error message and a downloadable workbook that lists each bad row with its
 * message in a third column. A plan that grows past 500000 cells gives an error and no result.
 */
package kd.epm.eb.formplugin.rulebatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

/** The import of a rule batch's plan rows checked before the import page hands them on: rows naming members the model lacks go back as a file. */
public class RuleBatchImportCheckFunctionTest {
    private static String run(String rows) throws Exception {
        // The default plan holds one row whose scope is Account limited to the single member
        // Price.
        return run(rows, "{\"dimensionNumberString\":\"Account\",\"memberPojoList\":[{\"memberNumberString\":\"Price\"}]}");
    }

    /** The import of the rows into a plan that holds a row of the given scopes. */
    private static String run(String rows, String scopes) throws Exception {
        // The plan is read from JSON into RuleBatchPlanPojo and serialized to a string with
        // ObjectSerialUtil, which is passed as checkParamString.
        String plan = ObjectSerialUtil.toByteSerialized(JsonUtils.readValue("{\"modelIdLong\":98170,\"ruleBatchPlanRowPojoList\":[{\"leftRuleBatchPlanFormulaPojo\":"
                + "{\"ruleBatchPlanScopePojoList\":[" + scopes + "]}}]}", RuleBatchPlanPojo.class));
        // ImportPojo is given as a JSON string inside the single-quoted script, so its quotes are
        // escaped twice. RuleCaseData.input("") loads the model's dimensions, members and facts
        // with no extra records.
        return Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.rulemanage.dynamic.ImportPlugin','formId':'eb_import',"
                + "'params':{'kd.epm.eb.common.pojo.ImportPojo':'{\\'checkClassNameString\\':\\'kd.epm.eb.formplugin.rulebatch.RuleBatchImportCheckFunction\\',"
                + "\\'checkParamString\\':\\'" + plan + "\\'}'},'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','btnok':'kd.bos.form.control.Button',"
                + "'download_template':'kd.bos.form.control.Button'}," + RuleCaseData.input("")
                + ",'actions':[{'upload':['attachmentpanelap',[{'name':'plan.xlsx','rows':[['Account','Entity']," + rows + "]}]]},{'click':'btnok'}]}");
    }

    @Test
    public void planRowsOfTheModelsMembersPass() throws Exception {
        // One cell may hold several members separated by commas. Qty,Total and E1,E2 are all
        // members of the model, and an empty Entity cell also passes.
        String out = run("['Price',''],['Qty,Total','E1,E2']");
        assertTrue(out, out.contains("returned: {\"typeString\":\"btnok\"") && out.contains("closed"));
        assertFalse(out, out.contains("download: "));
    }

    @Test
    public void rowsNamingAMemberTheModelLacksGoBackAsAFile() throws Exception {
        // E9 is not an Entity member and Cost is not an Account member, while Price, E1, Qty and
        // E2 all are.
        String out = run("['Price','E1'],['Qty','E9'],['Cost','E2']");
        // The bad rows turn into an error message and a file, and no result is returned.
        assertTrue(out, out.contains("导入文件有误，请查看错误日志。"));
        assertFalse(out, out.contains("returned: "));
        // The URL is the first word after the 10-character prefix "download: ".
        String url = out.substring(out.indexOf("download: ") + 10).split("\\s")[0];
        // The workbook is read back from the temp file cache under that URL.
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // A last row index of 2 means the header plus the two bad rows; the good Price/E1 row
            // is left out.
            assertEquals(2, book.getSheetAt(0).getLastRowNum());
            // Each bad row keeps its own cells in columns 0 and 1 and gets its message in column
            // 2.
            Row first = book.getSheetAt(0).getRow(1);
            assertEquals("E9", first.getCell(1).getStringCellValue());
            assertEquals("维度“Entity”中不存在成员“E9”。", first.getCell(2).getStringCellValue());
            assertEquals("维度“Account”中不存在成员“Cost”。", book.getSheetAt(0).getRow(2).getCell(2).getStringCellValue());
        }
    }

    @Test
    public void aPlanBeyondTheMostCellsIsRefused() throws Exception {
        // the plan holds a row of 80 x 80 x 80 cells (512000), the import adds one more
        StringBuilder members = new StringBuilder();
        // This builds members M0 to M79 as a JSON array, with a comma before every member but the
        // first.
        for (int i = 0; i < 80; i++) {
            members.append(i == 0 ? "" : ",").append("{\"memberNumberString\":\"M").append(i).append("\"}");
        }
        String scopes = "";
        // Each of the three dimensions gets the same 80 members, which gives 80 * 80 * 80 = 512000
        // cells for the plan's row.
        for (String dim : new String[] {"Account", "Entity", "Metric"}) {
            scopes += (scopes.isEmpty() ? "" : ",") + "{\"dimensionNumberString\":\"" + dim + "\",\"memberPojoList\":[" + members + "]}";
        }
        String out = run("['Qty','E1']", scopes);
        // The message reports the sum 512001 against the limit 500000.
        assertTrue(out, out.contains("error: 批量计算的单元格数量512001超过上限500000，请减少成员。"));
        assertFalse(out, out.contains("returned: "));
    }
}
