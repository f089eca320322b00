/*
 * Drives the dimension range import form through Jobs.run and checks the printed output. The test
 * first builds an xlsx workbook in memory and stores it in the temp file cache. The form then runs
 * three actions in order: it offers the template for download, takes the uploaded file and imports
 * it on btnok. The serialized dimension list, the table relationship and the column header map,
 * passed as form params, are what each sheet row is matched against. The test expects a download
 * link, a partial-failure tip, and the returned rows, where matched rows carry their dimension ids
 * and a failing row carries status=false.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.formplugin.Jobs;

public class ApplyTemplateDimRangeImportPluginTest {
    @Test
    public void offersTheTemplateAndReturnsTheGoodRowsWithTheBadOnesInAnErrorFile() throws Exception {
        String url;
        // The try block closes the workbook and the stream only after their bytes have been copied
        // into the cache, so the saved url does not depend on them.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = book.createSheet("rows");
            // E1 and E2 exist as entity members in the data below, but E9 matches no member. The
            // second row names two tables, T1 and T2, and both are listed under amount in the
            // relationship map.
            String[][] rows = {{"金额[amount]", "T1", "E1", "启用"}, {"金额[amount]", "T1,T2", "E2", "启用"}, {"金额[amount]", "T1", "E9", "启用"}};
            for (int r = 0; r < rows.length; r++) {
                // Data starts at sheet row index 3, which leaves rows 0 to 2 empty, so the first
                // value row is the fourth row of the sheet.
                XSSFRow row = sheet.createRow(r + 3);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
            // The url returned here is the one the upload action points at.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("ranges.xlsx", new ByteArrayInputStream(out.toByteArray()), 60);
        }
        // Dimension id 9002 and number Entity match the epm_dimension row in the job data, which
        // is where memberNum lookups resolve.
        List<ApplyTemplateDimCfgEntity> dims = Collections.singletonList(new ApplyTemplateDimCfgEntity(9002L, "Entity", "组织"));
        HashMap<String, List<BizTableConfig>> tables = new HashMap<>();
        // The key amount is the bracketed part of the first cell of each row. Its two configs are
        // the only tables a row may name.
        tables.put("amount", Arrays.asList(new BizTableConfig("T1", "Plan 1"), new BizTableConfig("T2", "Plan 2")));
        HashMap<String, String> columns = new HashMap<>();
        columns.put("amount", "金额");
        // Action order matters: btndownload runs before any upload, and btnok imports only after
        // the attachment is in place.
        String out = Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.applytemplate.config.ApplyTemplateDimRangeImportPlugin',"
                + "'formId':'eb_applytemplate_dimimport','params':{'model':9001,'dimCfgList':'" + SerializationUtils.serializeToBase64(dims)
                + "','relationship':'" + SerializationUtils.serializeToBase64(tables) + "','hcolumnkeyMap':'" + SerializationUtils.serializeToBase64(columns) + "'},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'},"
                + "'data':{'epm_model':[{'id':9001,'number':'M','name':'M'}],"
                + "'epm_dimension':[{'id':9002,'model':9001,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree'}],"
                + "'epm_entitymembertree':[{'id':9003,'model':9001,'dimension':9002,'number':'E1','name':'North'},"
                + "{'id':9004,'model':9001,'dimension':9002,'number':'E2','name':'South'}]},"
                + "'actions':[{'click':'btndownload'},{'upload':['attachmentpanelap',[{'name':'ranges.xlsx','url':'" + url + "'}]]},{'click':'btnok'}]}");
        assertTrue(out, out.contains("download: tempfile/download.do?configKey=tempfile&id="));
        assertTrue(out, out.contains("tip: 部分数据导入失败，请查看错误详情。"));
        // The first row is returned split into its parts, and the member E1 is resolved to
        // dimension 9002.
        assertTrue(out, out.contains("returned: {retData=[[{mainbudgetinfo=amount}, {businessplansheet=T1}, {dimId=9002, dimNumber=Entity, memberNum=E1}, {status=启用}]"));
        // The two-table row is returned whole, and some returned row carries status=false.
        assertTrue(out, out.contains("{businessplansheet=T1,T2}, {dimId=9002, dimNumber=Entity, memberNum=E2}") && out.contains("status=false}"));
    }
}
