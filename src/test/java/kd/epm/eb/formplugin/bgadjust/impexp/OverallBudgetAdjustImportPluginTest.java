/*
 * Imports five sheet rows through the bill import page with the adjustment import plugin and
 * checks the bills it saves. A row with the header columns filled starts a bill, and a row with
 * them blank adds a detail row to the bill above it. The three bills are the first two rows, the
 * third row alone, and the last two rows. The last two rows repeat one combination, so that bill
 * fails and the error workbook, read back from the temp file cache, names the cause.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.epm.eb.formplugin.Jobs;

public class OverallBudgetAdjustImportPluginTest {
    @Test
    public void savesABillForEachHeaderRowWithItsRowsAndRefusesARepeatedCombination() throws Exception {
        // Five header columns of the bill, then five columns of its detail.
        String groups = "['bgm_adjustbill','bgm_adjustbill','bgm_adjustbill','bgm_adjustbill','bgm_adjustbill',"
                + "'adjdetailentity','adjdetailentity','adjdetailentity','adjdetailentity','adjdetailentity']";
        String keys = "['bizmodel.number','version.number','datatype.number','currency.number','changetype.number',"
                + "'entity.number','account.number','metric.number','budgetperiod.number','adjustdata']";
        String titles = "['业务模型','版本','数据类型','币种','变动类型','组织','科目','度量','预算期间','调整金额']";
        // The last two rows share E1/A1/Amount/P1, the combination that makes the third bill fail.
        String bills = "['BM','V1','Budget','CNY','Adjust','E1','A1','Amount','P1','100'],['','','','','','E2','A2','Amount','P2','-50.25'],"
                + "['BM','V1','Budget','CNY','Adjust','E2','A1','Amount','P1','7'],"
                + "['BM','V1','Budget','CNY','Adjust','E1','A1','Amount','P1','1'],['','','','','','E1','A1','Amount','P1','2']";
        // FIELDS' 'BILL' key is renamed to bgm_adjustbill and gets the bill's reference fields
        // version, datatype, currency and changetype in front.
        String out = Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.billimpexp.BillImportPlugin','formId':'eb_billimport','appId':'bgm',"
                + "'params':{'IMPORTHANDLERCLASSNAME':'kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustImportPlugin','entityKey':'bgm_adjustbill',"
                + "'model':20101,'bizmodel':20102,'billtype':'1'},'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'},"
                + OverallBudgetAdjustEntryImportHandlerTest.DATA
                + "," + OverallBudgetAdjustEntryImportHandlerTest.FIELDS.replace("'BILL':{", "'bgm_adjustbill':{'version':'ref:epm_versionmembertree',"
                        + "'datatype':'ref:epm_datatypemembertree','currency':'ref:epm_currencymembertree','changetype':'ref:epm_changetypemembertree',")
                + ",'actions':[{'upload':['attachmentpanelap',[{'name':'bills.xlsx','rows':[" + groups + "," + keys + "," + titles + "," + bills + "]}]]},"
                + "{'click':'btnok'}]}");
        // Two bills saved and one failed; the tip shows the counts and a download link to the
        // error file follows it.
        assertTrue(out, out.contains("tip: 导入成功2条，失败1条，失败原因请查看错误信息。") && out.contains("download"));
        assertTrue(out, out.contains("saved: bgm_adjustbill") && out.contains("billstatus=A, billtype=1") && out.contains("model=20101"));
        // No cube facts are loaded in this test, so each row's finaldata equals its adjustdata:
        // 100 gives 100 and -50.25 gives -50.25.
        assertTrue(out, out.contains("adjdetailentity=[{entity=20131, entity.id=20131, entity.number=E1, entity.name=Org 1, account=20141")
                && out.contains("adjustdata=100, ordersign=0:1, finaldata=100") && out.contains("adjustdata=-50.25, ordersign=1:2, finaldata=-50.25"));
        // The bill's period multi-select holds the periods its rows use, P1 (20161) and P2
        // (20162).
        assertTrue(out, out.contains("budgetperiods=[{fbasedataid_id=20161, id=") && out.contains("{fbasedataid_id=20162, id="));
        // The third bill is never saved, so neither of its amounts (1, 2) shows.
        assertTrue(out, out.contains("adjustdata=7, ordersign=0:1") && !out.contains("adjustdata=2,"));
        // the third bill repeats a combination in its rows: its row in the error file says so
        String url = out.substring(out.indexOf("download: ") + 10).split("\\s")[0];
        // The download link is a key of the temp file cache, which hands back the error workbook's
        // bytes.
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // Rows 0 to 2 are the headers and 3 to 7 the five data rows, so row 7 is the last one.
            // The message sits in column 0, which moves each sheet column one to the right: the
            // entity column 5 becomes 6.
            assertEquals("单据分录存在相同的维度组合，请重新设置。", book.getSheetAt(0).getRow(7).getCell(0).getStringCellValue());
            assertEquals("E1", book.getSheetAt(0).getRow(7).getCell(6).getStringCellValue());
        }
    }
}
