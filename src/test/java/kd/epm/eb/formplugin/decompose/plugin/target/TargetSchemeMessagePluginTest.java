/*
 * Feeds the message form a JSON list of three mapping errors, where the third repeats the first,
 * then clicks export and OK. The test checks that the warning label shows, that each distinct
 * error fills one grid row, that the exported workbook read back from the temp file cache holds no
 * repeated row, and that the form closes.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;

import kd.epm.eb.formplugin.Jobs;

public class TargetSchemeMessagePluginTest {
    @Test
    public void listsEachWrongMemberOnceAndExportsThem() throws Exception {
        // The quotes are escaped twice, so that once the outer test JSON is parsed, dimMappers is
        // itself a JSON array string.
        String mapper = "{\\\"dimName\\\":\\\"组织\\\",\\\"memberNumber\\\":\\\"E1\\\",\\\"memberName\\\":\\\"Org 1\\\",\\\"desc\\\":\\\"未映射\\\"}";
        String other = "{\\\"dimName\\\":\\\"科目\\\",\\\"memberNumber\\\":\\\"A9\\\",\\\"memberName\\\":\\\"Acc 9\\\",\\\"desc\\\":\\\"已禁用\\\"}";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeMessagePlugin','formId':'eb_targetmessage',"
                + "'params':{'dimMappers':'[" + mapper + "," + other + "," + mapper + "]'},'controls':{'labelap1':'kd.bos.form.control.Label'},"
                + "'entries':{'entryentity':['dimensionname','scrmember','scrmembername','errordesc']},'actions':[{'click':'export'},{'click':'btnok'}]}");
        assertTrue(out, out.contains("目标下达记录中存在错误，请检查。"));
        // Both distinct rows, the unmapped E1 and the disabled A9, must appear with every column
        // filled.
        assertTrue(out, out.contains("{dimensionname=组织, scrmember=E1, scrmembername=Org 1, errordesc=未映射}")
                && out.contains("{dimensionname=科目, scrmember=A9, scrmembername=Acc 9, errordesc=已禁用}") && !out.contains("}, {dimensionname=组织, scrmember=E1, scrmembername=Org 1, errordesc=未映射}, {dimensionname=组织"));
        // "client action: download " is 24 characters long; the URL runs from just after it up to
        // the next whitespace.
        String url = out.substring(out.indexOf("client action: download ") + 24).split("\\s")[0];
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            assertEquals("A9", book.getSheetAt(0).getRow(3).getCell(1).getStringCellValue());
            // The sheet has four rows in all (last index 3 plus 1), and A9 sits on the last of
            // them, so the repeated E1 row is not written after it.
            assertEquals(4, book.getSheetAt(0).getLastRowNum() + 1);
        }
        // Clicking btnok after the export closes the form.
        assertTrue(out, out.contains("closed"));
    }
}
