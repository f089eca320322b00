package kd.epm.eb.formplugin.dataset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DataSetListPluginTest {
    /** The data set list of the budget model application (bgmd) is behind the licence gate. */
    @Test
    public void theDataSetListIsRefusedWithoutALicence() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataset.DataSetListPlugin',"
                + "'formId':'eb_datasetlist','appId':'bgmd','params':{'model':97063},"
                + "'controls':{'treeentryentity':'kd.bos.form.control.TreeEntryGrid','model':'kd.bos.form.field.BasedataEdit',"
                + "'treeviewap':'kd.bos.form.control.TreeView','entryentity':'kd.bos.form.control.EntryGrid','tabap':'kd.bos.form.container.Tab',"
                + "'searchap':'kd.bos.form.control.Search','billlistap':'kd.bos.list.BillList'},"
                + "'data':{'epm_model':[{'id':97063,'number':'M7','name':'体系7','reporttype':'2'}],"
                + "'eb_dataset':[{'id':70,'number':'DS1','name':'数据集一','model':97063},{'id':71,'number':'DS2','name':'数据集二','model':97063}]},"
                + "'actions':[{'click':'btndel'}]}");
        assertTrue(out, out.contains("open cancelled: eb_datasetlist"));
        assertFalse(out, out.contains("deleted:"));
    }
}
