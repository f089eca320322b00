package kd.epm.eb.formplugin.dimension.action.asynctask;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.formplugin.Jobs;

public class AccountMemberExportTaskTest {
    /** The data set list of model 7731 (its first data set, 61, in focus) starts the export of its accounts. */
    @Test
    public void theAccountsOfTheDataSetInFocusAreExportedForDownload() throws Exception {
        String page = SerializationUtils.serializeToBase64(new ViewPluginTaskParam("p1", "kd.epm.eb.formplugin.dataset.DataSetListPlugin"));
        String out = Jobs.run(("{'kind':'task','plugin':'kd.epm.eb.formplugin.dimension.action.asynctask.AccountMemberExportTask','page':{'formId':'eb_datasetlist','plugin':'kd.epm.e"
                + "b.formplugin.dataset.DataSetListPlugin','pageId':'p1','params':{'model':7731}},'params':{'viewPluginTaskParam':'PAGE'},'controls':{'treeentryentity':'"
                + "kd.bos.form.control.TreeEntryGrid','model':'kd.bos.form.field.BasedataEdit','treeviewap':'kd.bos.form.control.TreeView','entryentity':'kd.bos.form.con"
                + "trol.EntryGrid','tabap':'kd.bos.form.container.Tab','searchap':'kd.bos.form.control.Search','billlistap':'kd.bos.list.BillList','modellabel':'kd.bos.f"
                + "orm.control.Label'},'fields':{'eb_datasetlist':{'model':'ref:epm_model'}},'data':{'epm_model':[{'id':7731,'number':'M31','name':'体系31','shownumber':'M"
                + "31','reporttype':'1'}],'epm_dimension':[{'id':4,'number':'Account','name':'科目','model':7731,'membermodel':'epm_accountmembertree','dseq':1}],'eb_datas"
                + "et':[{'id':61,'number':'DS1','name':'数据集一','model':7731},{'id':62,'number':'DS2','name':'数据集二','model':7731}],'epm_accountmembertree':[{'id':773100000"
                + "0040,'number':'Account','name':'科目','model':7731,'dimension':4,'parent':0,'isleaf':false,'level':0,'longnumber':'Account','dseq':1,'aggoprt':'1','acco"
                + "unttype':'1','drcrdirect':'1'},{'id':7731000000041,'number':'1001','name':'库存现金','model':7731,'dimension':4,'parent':7731000000040,'isleaf':true,'leve"
                + "l':1,'longnumber':'Account!1001','dseq':2,'dataset':61,'aggoprt':'1','accounttype':'1','drcrdirect':'1'},{'id':7731000000042,'number':'1002','name':'银"
                + "行存款','model':7731,'dimension':4,'parent':7731000000040,'isleaf':true,'level':1,'longnumber':'Account!1002','dseq':3,'dataset':61,'aggoprt':'1','accoun"
                + "ttype':'1','drcrdirect':'1'},{'id':7731000000043,'number':'2001','name':'短期借款','model':7731,'dimension':4,'parent':7731000000040,'isleaf':true,'level'"
                + ":1,'longnumber':'Account!2001','dseq':4,'dataset':62,'aggoprt':'1','accounttype':'1','drcrdirect':'1'}]}}").replace("PAGE", page));
        String url = out.substring(out.indexOf("download: ") + "download: ".length()).split("\n")[0].trim();
        List<String> numbers = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            for (Row row : book.getSheetAt(0)) {
                if (row.getRowNum() >= 2) {
                    numbers.add(row.getCell(0).getStringCellValue());
                }
            }
        }
        assertEquals(out, Arrays.asList("1001", "1002"), numbers);
    }
}
