package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.epm.eb.formplugin.Jobs;

public class AdjustBillListPluginTest {
    /** Behind the licence gate: of two bills submitted, the one without a version stays out; the selected bills exported to the sheet the import reads. */
    @Test
    public void submitsTheBillsThatPassTheirChecksAndExportsTheSelectedOnes() throws Exception {
        String run = "{'kind':'list','plugin':'kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin','formId':'bgm_adjustbilllist','billFormId':'bgm_adjustbill',"
                + "'filters':{'model.name':[20101],'bizmodel.name':[20102]}," + OverallBudgetAdjustPluginTest.FIELDS + OverallBudgetAdjustPluginTest.BUDGET
                + OverallBudgetAdjustPluginTest.data(OverallBudgetAdjustPluginTest.bill(20501, "TZ-1", OverallBudgetAdjustPluginTest.HEAD) + ","
                        + OverallBudgetAdjustPluginTest.bill(20502, "TZ-2", OverallBudgetAdjustPluginTest.HEAD.replace("'version':{'id':20171,'number':'V1','name':'V1'},", "")))
                + ",'actions':[{'select':[20501,20502]},{'operate':'submit'}]}";
        String out = Jobs.behindGate(run.replace("{'operate':'submit'}", "{'operate':'submit'},{'select':[20502]},{'operate':'audit'}"), "bgm_adjustbilllist");
        // TZ-2 has no version: it stays out of the submit, TZ-1 goes on; TZ-2, still saved (A), is refused its audit
        assertTrue(out, out.contains("operation: submit") && out.contains("message: 提交结果: 共2张单据，成功1条，失败1条。 / 单据（TZ-2）请填写“版本”。"));
        assertTrue(out, out.contains("operation: audit\noperation refused: audit [20502] (bill status)"));
        assertTrue(out, out.contains("saved: bgm_adjustbill") && out.contains("billno=TZ-1") && !out.contains("billno=TZ-2}"));
        // the submit itself moves TZ-1 on to submitted (B) and saves it
        String submitted = out.substring(out.lastIndexOf("saved: bgm_adjustbill")).split("\n")[0];
        assertTrue(out, submitted.contains("billstatus=B,") && submitted.contains("billno=TZ-1"));
        out = Jobs.behindGate(run.replace("{'operate':'submit'}", "{'itemClick':['_toolbar_','btn_export']}"), "bgm_adjustbilllist");
        String url = out.substring(out.indexOf("download: ") + 10).split("\\s")[0];
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = book.getSheetAt(0);
            // the columns: the header's and the detail's, by the keys the import reads; each bill's rows, its header on its first row
            int version = column(sheet, "version.number");
            int entity = column(sheet, "entity.number");
            assertEquals("adjdetailentity", sheet.getRow(0).getCell(entity).getStringCellValue());
            assertEquals("V1 V1", sheet.getRow(3).getCell(version).getStringCellValue());
            assertEquals("E2 Org 2", sheet.getRow(5).getCell(entity).getStringCellValue());
            assertEquals("-20", sheet.getRow(8).getCell(column(sheet, "adjustdata")).getStringCellValue());
            assertNull(sheet.getRow(7).getCell(version));
            assertEquals(10, sheet.getLastRowNum());
        }
    }

    private static int column(Sheet sheet, String key) {
        for (Cell cell : sheet.getRow(1)) {
            if (key.equals(cell.getStringCellValue())) {
                return cell.getColumnIndex();
            }
        }
        return -1;
    }
}
