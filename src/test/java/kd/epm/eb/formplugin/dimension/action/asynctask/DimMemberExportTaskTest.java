/*
 * Runs the dimension member export task for model 7724 against a test page p1, reading the
 * downloaded workbook back from the temp file cache. The Version dimension holds root 90 and
 * leaves V1 and V2. One test checks the exported members' numbers and names. The other passes no
 * dimension id and expects a tip and no download.
 */
package kd.epm.eb.formplugin.dimension.action.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.Jobs;

public class DimMemberExportTaskTest {
    /** The export job of the Version dimension (9) of model 7724, run for the dimension page p1. */
    private static String run(Long dimensionId) throws Exception {
        // The task reads its dimension as a Base64-serialized DimManagerInfo made of model 7724,
        // the given dimension id (possibly null) and a null third argument.
        String dimInfo = SerializationUtils.serializeToBase64(new DimManagerInfo(7724L, dimensionId, null));
        // The page id and plugin class must match the 'page' block, so that the task finds page
        // p1.
        String page = SerializationUtils.serializeToBase64(new ViewPluginTaskParam("p1",
                "kd.epm.eb.formplugin.TestFormIdPlugin"));
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.dimension.action.asynctask.DimMemberExportTask',"
                + "'page':{'formId':'eb_testformid','plugin':'kd.epm.eb.formplugin.TestFormIdPlugin','pageId':'p1'},"
                + "'params':{'viewPluginTaskParam':'" + page + "','dimInfo':'" + dimInfo + "'},"
                + "'data':{'epm_model':[{'id':7724,'number':'M24','shownumber':'M24','reporttype':'1'}],"
                + "'epm_dimension':[{'id':9,'number':'Version','name':'版本','model':7724,'membermodel':'epm_versionmembertree','dseq':1}],"
                + "'epm_versionmembertree':[{'id':90,'number':'Version','name':'版本','model':7724,'dimension':9,'parent':0,'isleaf':false,'level':1,'longnumber':'Version','dseq':1},"
                + "{'id':91,'number':'V1','name':'版本一','model':7724,'dimension':9,'parent':90,'isleaf':true,'level':2,'longnumber':'Version!V1','dseq':1},"
                + "{'id':92,'number':'V2','name':'版本二','model':7724,'dimension':9,'parent':90,'isleaf':true,'level':2,'longnumber':'Version!V2','dseq':2}]}}");
    }

    @Test
    public void theMembersOfTheDimensionAreExportedForDownload() throws Exception {
        String out = run(9L);
        // The page must have opened and the task must have finished before its output is read.
        assertTrue(out, out.contains("page opened: eb_testformid (page p1)") && out.contains("task done:"));
        // Here the URL is the rest of the line after "download: ", trimmed.
        String url = out.substring(out.indexOf("download: ") + "download: ".length()).split("\n")[0].trim();
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = book.getSheetAt(0);
            // Column 0 holds member numbers and column 1 names. V1 at row 2 and V2 at row 3 keep
            // the dseq order.
            assertEquals("V1", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("版本二", sheet.getRow(3).getCell(1).getStringCellValue());
        }
    }

    @Test
    public void withoutADimensionNothingIsExported() throws Exception {
        // A null dimension id stops the export with a tip, so no download line is printed.
        String out = run(null);
        assertTrue(out, out.contains("tip: 请选择维度"));
        assertFalse(out, out.contains("download:"));
    }
}
