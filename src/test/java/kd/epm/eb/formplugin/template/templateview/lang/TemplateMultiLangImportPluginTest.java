/*
 * Tests importing a template's multi-language texts from a workbook. upload() builds the sheet and
 * stores it in the temporary file cache, and run() attaches it to the import dialog and confirms.
 * A file whose rows all name the current template replaces the stored texts. A file with a row
 * naming another template is refused with an error and nothing is returned.
 */
package kd.epm.eb.formplugin.template.templateview.lang;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.epm.eb.formplugin.Jobs;

public class TemplateMultiLangImportPluginTest {
    /** A workbook of the texts: three heading rows, then template number, cell and one text per language. */
    private static String upload(String[][] rows) throws Exception {
        // Both resources are closed by try-with-resources once the cache has taken the bytes.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                // Data starts at row index 3, leaving rows 0 to 2 empty as the heading rows.
                XSSFRow row = sheet.createRow(r + 3);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
            // The temporary cache returns a URL for the stored file, which the upload action
            // passes as the attachment's url; 60 is the timeout argument.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("texts.xlsx",
                    new ByteArrayInputStream(out.toByteArray()), 60);
        }
    }

    private static String run(String url) throws Exception {
        // The stored text for D9 belongs to template 70, and the import deletes it even though the
        // file has no row for D9.
        return Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangImportPlugin',"
                + "'formId':'eb_template_langimport','params':{'model':97311,'templateId':70,'templateNumber':'T70'},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'},'data':{" + TemplateMultiLangSelectPluginTest.LANGS
                + ",'eb_template_multilan':[{'id':11,'model':97311,'template':70,'cell':'D9','langnumber':'zh_CN','content':'旧'}]},"
                + "'actions':[{'upload':['attachmentpanelap',[{'name':'texts.xlsx','url':'" + url + "'}]]},{'click':'btn_ok'}]}");
    }

    @Test
    public void replacesTheTemplatesTextsWithTheFilesRows() throws Exception {
        // Columns 2 and 3 map to zh_CN and en_US, so row B3 yields 收入 in zh_CN and Revenue in
        // en_US.
        String out = run(upload(new String[][]{{"T70", "B3", "收入", "Revenue"}, {"T70", "C3", "成本", "Cost"}}));
        assertTrue(out, out.contains("deleted: eb_template_multilan"));
        assertTrue(out, out.contains("cell=B3, langnumber=en_US, content=Revenue") && out.contains("cell=C3, langnumber=zh_CN, content=成本"));
        // On success the dialog returns SUCCESS and closes.
        assertTrue(out, out.contains("returned: SUCCESS\nclosed"));
    }

    @Test
    public void refusesAFileOfAnotherTemplate() throws Exception {
        // The second row names T71 rather than the current T70, which alone is enough to refuse
        // the whole file.
        String out = run(upload(new String[][]{{"T70", "B3", "收入", "Revenue"}, {"T71", "C3", "成本", "Cost"}}));
        assertTrue(out, out.contains("error: 导入文件模板编码与当前模板编码不一致。"));
        // No "returned:" line is printed, so the refused import hands nothing back to the caller.
        assertFalse(out, out.contains("returned:"));
    }
}
