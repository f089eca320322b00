/*
 * Runs the account member export task behind the licence gate, against a data set list page whose
 * focused set is 70. The test reads the downloaded workbook back from the temp file cache. Members
 * 801 to 803 belong to set 70, while B1 (804) belongs to set 71. The test checks that the header
 * row and only set 70's members are written, each with its parent number.
 */
package kd.epm.eb.formplugin.dimension.action.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.formplugin.Jobs;

public class AccountMemberExportTaskTest {
    /** Behind the licence gate: the data set list's focused data set exports its accounts (not another set's) into a workbook to download. */
    @Test
    public void theFocusedDataSetsAccountsAreExported() throws Exception {
        // The same plugin class names the page that opens and goes into ViewPluginTaskParam, which
        // ties the task to page p1.
        String page = "kd.epm.eb.formplugin.dataset.DataSetListPlugin";
        // 'kind':'task' runs the plugin as an asynchronous task. The 'page' block first opens the
        // list form as p1 for model 97063, so that data set 70 is focused when the task reads the
        // page.
        String out = Jobs.behindGate("{'kind':'task','plugin':'kd.epm.eb.formplugin.dimension.action.asynctask.AccountMemberExportTask',"
                + "'controls':{'treeentryentity':'kd.bos.form.control.TreeEntryGrid','model':'kd.bos.form.field.BasedataEdit','treeviewap':'kd.bos.form.control.TreeView','entryentity':'kd.bos.form.control.EntryGrid',"
                + "'tabap':'kd.bos.form.container.Tab','searchap':'kd.bos.form.control.Search','billlistap':'kd.bos.list.BillList','modellabel':'kd.bos.form.control.Label'},'fields':{'eb_datasetlist':{'model':'ref:epm_model'}},"
                + "'page':{'formId':'eb_datasetlist','plugin':'" + page + "','pageId':'p1','params':{'model':97063}},"
                + "'params':{'viewPluginTaskParam':'" + SerializationUtils.serializeToBase64(new ViewPluginTaskParam("p1", page)) + "'},"
                + "'data':{'epm_model':[{'id':97063,'number':'M7','name':'体系7','reporttype':'2'}],'epm_dimension':[{'id':97069,'number':'Account','name':'科目','model':97063,'membermodel':'epm_accountmembertree','dseq':1}],"
                + "'eb_datasetcatalog':[{'id':60,'number':'C1','name':'分类一','model':97063,'parent':0}],'eb_dataset':[{'id':70,'number':'DS1','name':'数据集一','model':97063,'catalog':60,'createdate':'2026-01-01'}],"
                + "'epm_accountmembertree':[{'id':801,'number':'Account','name':'科目','model':97063,'dimension':97069,'dataset':70,'parent':0,'level':1},"
                + "{'id':802,'number':'A1','name':'收入','model':97063,'dimension':97069,'dataset':70,'parent':{'id':801,'number':'Account'},'level':2,'dseq':1},"
                + "{'id':803,'number':'A2','name':'成本','model':97063,'dimension':97069,'dataset':70,'parent':{'id':801,'number':'Account'},'level':2,'dseq':2},"
                + "{'id':804,'number':'B1','name':'他集','model':97063,'dimension':97069,'dataset':71,'parent':{'id':801,'number':'Account'},'level':2,'dseq':3}]}}",
                "eb_datasetlist");
        // On completion the task reports its class and returns data with updateView false and the
        // page id.
        assertTrue(out, out.contains("task done: kd.epm.eb.formplugin.dimension.action.asynctask.AccountMemberExportTask\ndata: {updateView=false, pageId=p1}"));
        // "download: " is 10 characters long; the URL ends at the next whitespace.
        String url = out.substring(out.indexOf("download: ") + 10).split("\\s")[0];
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = book.getSheetAt(0);
            // Each row becomes the list text of its cells' toString values, so a whole sheet
            // compares as one string.
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.toString()));
                rows.add(cells.toString());
            }
        }
        // Worked result: a header row, then the root Account with an empty parent cell, then A1
        // and A2 in dseq order under Account. B1 of data set 71 is absent.
        assertEquals("[编码, 名称, 上级编码]\n[Account, 科目, ]\n[A1, 收入, Account]\n[A2, 成本, Account]", String.join("\n", rows));
    }
}
