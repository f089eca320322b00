/*
 * Tests for exporting member mappings from the mapping list. They reuse
 * DimMemberMappingListPluginTest.run to build the list and apply selections and toolbar clicks. An
 * export needs exactly one selected row, runs as a job and ends in a file download. The second
 * case reads that file back as a workbook.
 */
package kd.epm.eb.formplugin.mapping.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;

import kd.epm.eb.formplugin.mapping.DimMemberMappingListPluginTest;

public class JobDimMemberMappingExportTaskTest {
    @Test
    public void exportOfOneSelectedMappingRunsAsAJobAndDownloadsTheFile() throws Exception {
        // Two rows are selected first, so the first export must be refused; the second export has
        // only 72 selected.
        String out = DimMemberMappingListPluginTest.run("", "{'select':[71,72]},{'itemClick':['toolbarap','export']},"
                + "{'select':[72]},{'itemClick':['toolbarap','export']}");
        assertTrue(out, out.contains("tip: 请选择一条记录进行导出。"));
        assertTrue(out, out.contains("opened: epbs_realtimejob") && out.contains("taskClassName=" + JobDimMemberMappingExportTask.class.getName()));
        assertTrue(out, out.contains("client action: download tempfile/download.do?"));
        assertFalse(out, out.contains("error"));
    }

    @Test
    public void rangesThatTheImportStoresAreExportedByTheirNames() throws Exception {
        // The first argument adds mapping 73 to the list's data, with stored ranges 10 and 40 on
        // its two entries.
        String out = DimMemberMappingListPluginTest.run(",'eb_dimmembermapping':[{'id':73,'number':'MAP3','model':{'id':97006},'entryentity':["
                + "{'id':731,'biznumber':'B1','range':'10'},{'id':732,'biznumber':'B2','range':'40'}]}]", "{'select':[73]},{'itemClick':['toolbarap','export']}");
        // The URL is the text after the 24-character prefix "client action: download ", up to the
        // next whitespace.
        String url = out.substring(out.indexOf("client action: download ") + 24).split("\\s")[0];
        // The file is read back from the common temp-file cache under the downloaded URL.
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // On the first sheet, rows 3 and 4 hold entries 731 and 732. Column 2 shows each range
            // by name: 10 as 仅自身, 40 as 所有下级.
            assertEquals("仅自身", book.getSheetAt(0).getRow(3).getCell(2).getStringCellValue());
            assertEquals("所有下级", book.getSheetAt(0).getRow(4).getCell(2).getStringCellValue());
        }
    }
}
