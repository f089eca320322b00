package kd.epm.eb.formplugin.report.excel.distask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.epm.eb.common.taskdistributed.TaskConstants;
import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.report.excel.ReportExports;
import kd.epm.eb.formplugin.task.TaskPage;

public class ReportExportOrgSplitterTest {

    /**
     * The task page hands the export list's requests (here an export by organisation of Org 1 and the range given,
     * its templates T1 and T2) to the export; the export runs as distributed tasks. Org 2 lies under Org 1 and has
     * the report Sales. The records are the export's (ReportExports) in a model of its own.
     */
    public static String exportByOrg(String range, String templates) throws Exception {
        JSONObject input = JSON.parseObject(TaskPage.with("{'kind':'form','plugin':'" + TaskPage.PLUGIN + "','formId':'eb_executetask',"
                + "'services':{'ReportExportService':'kd.epm.eb.formplugin.report.excel.distask.ReportExportService'},"
                + "'actions':[{'closed':{'actionId':'exportReportList','type':'kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest',"
                + "'objects':[{'modelId':99500000000,'exportTypeEnum':'EXPORT_BY_ORG','entityId':99500000021,'entityViewId':0,'schemeId':99500000061,"
                + "'periodId':99500000022,'dataTypeId':99500000023,'versionId':99500000024,'processType':'REPORT','fileName':'按组织','exportData':true,"
                + "'exportByOrgRange':'" + range + "','exportByOrgTemplateIdSet':[" + templates + "]}]}}]}"));
        String period = "'model':99500000000,'period':99500000022,'datatype':99500000023,'version':99500000024,";
        JSONObject export = JSON.parseObject("{" + ReportExports.data(",'bgm_reportexport':[{'id':99500000051,'usedistask':true}]")
                .replace("'eb_reportprocess':[{'id':99500000041,", "'eb_reportprocess':[{'id':99500000043," + period
                        + "'template':{'id':99500000032,'number':'T2','name':'Sales'},'entity':{'id':99500000025,'number':'E2','name':'Org 2'}},{'id':99500000041," + period)
                .replace("{'id':99500000042,", "{'id':99500000042," + period)
                .replace("'level':1}],'epm_period", "'level':1,'longnumber':'E1'},{'id':99500000025,'model':99500000000,'dimension':99500000011,'number':'E2',"
                        + "'name':'Org 2','level':2,'parent':99500000021,'longnumber':'E1!E2','isleaf':true}],'epm_period")
                .replace("'sql':[", "'sql':['create table if not exists t_eb_templateorg (fschemeid bigint, forgid bigint, forgrange int, ftemplateid bigint)',"
                        + "'insert into t_eb_templateorg values (99500000061, 99500000021, 50, 99500000031), (99500000061, 99500000021, 50, 99500000032)',") + "}");
        // the task page's records and the export's side by side
        export.getJSONObject("data").forEach((entity, records) -> input.getJSONObject("data").merge(entity, records, (page, more) -> {
            ((JSONArray) page).addAll((JSONArray) more);
            return page;
        }));
        input.getJSONArray("sql").addAll(export.getJSONArray("sql"));
        // a model of its own: the model's cache, once loaded, keeps its organisations for the process
        return Jobs.behindGate(input.toJSONString().replace("'", "\\u0027").replace("99500000000", "99500000100"), "eb_executetask");
    }

    /** The files of the zip the export kept, a line each: "file: sheet sheet ..." (with each sheet's cells: " A1=value ..."). */
    public static String files(String out, boolean cells) throws Exception {
        String url = out.substring(out.lastIndexOf("url=") + 4).split("[,}]")[0];
        StringBuilder text = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                text.append(entry.getName()).append(':');
                try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(IOUtils.toByteArray(zip)))) {
                    book.forEach(sheet -> {
                        text.append(' ').append(sheet.getSheetName());
                        if (cells) {
                            sheet.forEach(row -> row.forEach(cell -> text.append(' ').append(cell.getAddress()).append('=').append(cell)));
                        }
                    });
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void eachOrganisationOfTheRangeIsASubTaskWithItsOwnBook() throws Exception {
        String out = exportByOrg("ALL", "99500000031,99500000032");
        assertTrue(out, out.contains("success: 报表导出任务已成功提交") && out.contains("status=2, progress=100%"));
        assertEquals("E1_Org 1.xlsx: Costs Sales\nE2_Org 2.xlsx: Sales\n", files(out, false));
    }

    @Test
    public void noTemplateChosenLeavesNothingToExport() throws Exception {
        String out = exportByOrg("ALL", "");
        MasterTask task = TaskService.getInstance().queryTask(Long.valueOf(out.substring(out.lastIndexOf("taskid=") + 7).split("[,}]")[0]));
        assertEquals(out, TaskConstants.TaskStatus.FAILED, task.getStatus());
        assertTrue(task.getTaskResult().getErrorMessage(), task.getTaskResult().getErrorMessage().contains("暂无可导出报表。"));
    }
}
