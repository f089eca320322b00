/*
 * Exports the dispatch page's rows to a workbook and checks the file's contents. It reuses the
 * dispatch page run of BgTaskDispatchPluginTest with its 'ACTIONS' token replaced by the export
 * toolbar click. The test then reads the downloaded file back from the temp file cache and
 * compares its rows as text.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.BgTaskDispatchPluginTest;

public class TaskDispatchExportPluginTest {
    @Test
    public void exportsEachDispatchRowOfThePackagesSubTasksFromTheDispatchPage() throws Exception {
        String out = Jobs.run(BgTaskDispatchPluginTest.RUN.replace("'ACTIONS'", "[{'itemClick':['toolbarap','fileexport']}]"));
        assertTrue(out, out.contains("success: 导出成功"));
        // The cache key follows the 24 characters of "client action: download " and runs up to the
        // first whitespace.
        String url = out.substring(out.indexOf("client action: download ") + 24).split("\\s")[0];
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = book.getSheetAt(0);
            // Rows 0 to 2 come before the data, so rows 3 and 4 hold the two dispatch rows. A last
            // row index of 4 proves that nothing follows them.
            assertEquals("T1 E1 East U1 Ann U2 Bob", row(sheet, 3));
            assertEquals("T1 E2 West U2 Bob U1 Ann", row(sheet, 4));
            assertEquals(4, sheet.getLastRowNum());
        }
    }

    /**
     * Joins the first seven cells of a row with single spaces. Each cell is read as a string, so a
     * numeric or missing cell fails the test.
     */
    private static String row(Sheet sheet, int index) {
        StringBuilder text = new StringBuilder();
        for (int col = 0; col < 7; col++) {
            text.append(col == 0 ? "" : " ").append(sheet.getRow(index).getCell(col).getStringCellValue());
        }
        return text.toString();
    }
}
