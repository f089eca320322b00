/*
 * Runs the import task directly on an import page whose page cache already holds the uploaded
 * file, skipping the form's upload and OK button. run writes HEAD plus the given rows into an
 * in-memory workbook, saves it in the temporary file cache, and puts its URL in the page cache.
 * With null rows, the cache stays empty.
 */
package kd.epm.eb.formplugin.control.action.asynctask;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.url.UrlService;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.control.RuleControlImportPlugin;
import kd.epm.eb.formplugin.control.RuleControlImportPluginTest;

public class RuleControlImportTaskTest {
    /** The import page (its uploaded file in its page cache), then the task on it. */
    private static String run(String rows) throws Exception {
        // An empty cache stays in place when rows is null, which is the no-file case.
        String cache = "{}";
        if (rows != null) {
            // fastjson parses the single-quoted arrays into a ragged String[][], so a row may be
            // shorter than the header.
            String[][] cells = JSON.parseObject("[" + RuleControlImportPluginTest.HEAD + "," + rows + "]", String[][].class);
            try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                Sheet sheet = book.createSheet();
                for (int r = 0; r < cells.length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < cells[r].length; c++) {
                        row.createCell(c).setCellValue(cells[r][c]);
                    }
                }
                book.write(out);
                // The domain context URL is prefixed to the URL the temp cache returns, and 60 is
                // passed as the cache timeout.
                String url = UrlService.getDomainContextUrl() + "/" + CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl("rules.xlsx", new ByteArrayInputStream(out.toByteArray()), 60);
                // file_url holds a Base64-serialized ArrayList containing the one URL, and
                // fileType lists xlsx.
                cache = "{'file_url':'" + SerializationUtils.serializeToBase64(new ArrayList<>(Collections.singletonList(url))) + "','fileType':['xlsx']}";
            }
        }
        // The serialized ViewPluginTaskParam names page p1 and the import plugin, matching the
        // page block.
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.control.action.asynctask.RuleControlImportTask',"
                + "'page':{'formId':'eb_rulecontrolimport','plugin':'kd.epm.eb.formplugin.control.RuleControlImportPlugin','pageId':'p1',"
                + "'params':{'model':19101},'cache':" + cache + "},'params':{'viewPluginTaskParam':'"
                + SerializationUtils.serializeToBase64(new ViewPluginTaskParam("p1", RuleControlImportPlugin.class.getName())) + "'},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'}," + RuleControlImportPluginTest.DATA + "}");
    }

    @Test
    public void importsTheFileThePageHoldsAndRefusesWithoutOne() throws Exception {
        // R1 covers E1 and E2 in one cell, and R2 has no project.
        String out = run("['R1','','','','','A1','','P1','is detail to month','季度控制','2','是','E1,E2'],['R2','','','','','A2','','','is detail to month','年度控制','1','否','E2']");
        assertTrue(out, out.contains("task done:") && out.contains("returned: success"));
        // 季度控制 gives controltype 2, coefficient 2 is accepted, and E1,E2 become the names in
        // showorgrange.
        assertTrue(out, out.contains("number=R1, periodclassify=1, controltype=2, coefficient=2, isbeyond=1") && out.contains("showorgrange=Org 1,Org 2"));
        // R2 saves without a project, with its account shown as 办公费.
        assertTrue(out, out.contains("number=R2, periodclassify=1, controltype=3, coefficient=1, isbeyond=0") && out.contains("showaccount=办公费"));
        out = run(null);
        // Without a cached file the task reports 请导入数据, and no "task done" line appears.
        assertTrue(out, out.contains("error: 请导入数据。") && !out.contains("task done:"));
    }
}
