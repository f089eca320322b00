/*
 * Writes xlsx files in the import's layout with Apache POI, stores them in the temporary file
 * cache, and runs the import form on each one, using the model data shared from
 * CentralRelationSettingPluginTest. Valid rows come back as relations and the form closes. An
 * unknown account causes an error tip and writes an error workbook that the test opens.
 */
package kd.epm.eb.formplugin.centralrelation;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.epm.eb.formplugin.Jobs;

public class CentralRelationImportPluginTest {
    /**
     * These are the column positions of the layout: account number at index 8, status at 10,
     * enable date at 11 and disable date at 12.
     */
    private static final String[] HEADER = {"*归口组织编码", "归口组织名称", "组织编码", "组织名称", "组织属性编码", "组织属性名称", "组织视图编码", "组织视图名称",
        "科目编码", "科目名称", "状态", "启用日期", "禁用日期"};

    /** A file of the import's layout: the header on the third row, then a row for each relation (organisation, account, status, dates). */
    private static String upload(String[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            // The header row goes in first, followed by the data rows.
            String[][] all = new String[rows.length + 1][];
            all[0] = HEADER;
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                // r + 2 puts the header at sheet row index 2 (the third row) and the data rows
                // from index 3 on.
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < all[r].length; c++) {
                    // A null leaves its cell uncreated, so the cell is absent rather than an empty
                    // string.
                    if (all[r][c] != null) {
                        row.createCell(c).setCellValue(all[r][c]);
                    }
                }
            }
            book.write(out);
            // Returns the cache URL of the bytes, which the upload action hands to the attachment
            // panel.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("rel.xlsx", new ByteArrayInputStream(out.toByteArray()), 60);
        }
    }

    private static String run(String url) throws Exception {
        // The file is uploaded first, and btnok then runs the import.
        return Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.centralrelation.CentralRelationImportPlugin','formId':'eb_centralrelimport',"
                + "'params':{'model':1401,'centralRangeId':1441,'centralSchemeId':1451},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'}," + CentralRelationSettingPluginTest.DATA + ","
                + "'actions':[{'upload':['attachmentpanelap',[{'name':'rel.xlsx','url':'" + url + "'}]]},{'click':'btnok'}]}");
    }

    @Test
    public void returnsARelationForEachRowAndRefusesAnUnknownAccount() throws Exception {
        // The first row is enabled and has no disable date (twelve cells). The second row is
        // disabled and has both dates.
        String out = run(upload(new String[]{"E1", "Org 1", null, null, null, null, null, null, "A1", "Acc 1", "启用", "2026-01-01"},
                new String[]{"E2", "Org 2", null, null, null, null, null, null, "A2", "Acc 2", "禁用", "2026-02-01", "2026-12-31"}));
        // E1 resolves to entity 1421 and A1 to account 1431. The seq starts at 0, and 启用 becomes
        // status true.
        assertTrue(out, out.contains("\"Account\":[{\"id\":\"1431\",\"name\":\"Acc 1\",\"number\":\"A1\"")
                && out.contains("\"enableDate\":\"2026-01-01\",\"entityId\":1421") && out.contains("\"schemeId\":1451,\"seq\":0,\"status\":true}"));
        // 禁用 becomes status false, and both of the row's dates are kept.
        assertTrue(out, out.contains("\"disableDate\":\"2026-12-31\",\"enableDate\":\"2026-02-01\",\"entityId\":1422") && out.contains("\"status\":false}]"));
        // A successful import closes the form.
        assertTrue(out, out.contains("closed"));
        // A9 is not a member of the model's Account dimension.
        out = run(upload(new String[]{"E1", "Org 1", null, null, null, null, null, null, "A9", "Acc 9", "启用", "2026-01-01"}));
        // A single bad row means that no relations are returned at all.
        assertTrue(out, out.contains("tip: 导入出错，请查看导入错误详情。") && !out.contains("returned:"));
        // the error file is written where the user opens it (the run prints its path)
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(Jobs.file(out)))) {
            // The message sits in row index 3, the first data row, in column 0.
            assertTrue(book.getSheetAt(0).getRow(3).getCell(0).getStringCellValue().contains("维度“科目”的成员“A9”不存在。"));
        }
    }
}
