/*
 * Drives the data set list form behind the licence gate, using one model, one catalog, two data
 * sets and one account member that belongs only to data set 70. The script deletes the data set
 * shown first, confirms, switches the tree to data set 71, then deletes and confirms again. The
 * printed transcript must show that only the set with no accounts is deleted, and that the tree
 * and the model label are filled in.
 */
package kd.epm.eb.formplugin.dataset;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DataSetListPluginTest {
    /** Behind the licence gate: the first data set shows its accounts and keeps them (no delete); the empty second one is deleted. */
    @Test
    public void onlyADataSetWithoutAccountsIsDeleted() throws Exception {
        // The actions run in order. The first btndel acts on data set 70, whose account 801 fills
        // the grid, and the Yes answer only lets the account check run. The treeNodeClick on node
        // '71' must come before the second btndel, so that the second delete targets the empty
        // set.
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataset.DataSetListPlugin','formId':'eb_datasetlist','appId':'bgmd','params':{'model':97063},"
                + "'controls':{'treeentryentity':'kd.bos.form.control.TreeEntryGrid','model':'kd.bos.form.field.BasedataEdit','treeviewap':'kd.bos.form.control.TreeView',"
                + "'entryentity':'kd.bos.form.control.EntryGrid','tabap':'kd.bos.form.container.Tab','searchap':'kd.bos.form.control.Search','billlistap':'kd.bos.list.BillList',"
                + "'modellabel':'kd.bos.form.control.Label','btndel':'kd.bos.form.control.Button'},'fields':{'eb_datasetlist':{'model':'ref:epm_model'}},"
                + "'data':{'epm_model':[{'id':97063,'number':'M7','name':'体系7','reporttype':'2'}],'eb_datasetcatalog':[{'id':60,'number':'C1','name':'分类一','model':97063,'parent':0}],"
                + "'eb_dataset':[{'id':70,'number':'DS1','name':'数据集一','model':97063,'catalog':60,'createdate':'2026-01-01'},{'id':71,'number':'DS2','name':'数据集二','model':97063,'catalog':60,'createdate':'2026-01-02'}],"
                + "'epm_accountmembertree':[{'id':801,'number':'A1','name':'收入','model':97063,'dataset':70}]},"
                + "'actions':[{'click':'btndel'},{'confirm':{'callBackId':'delete_dataset','result':'Yes'}},{'treeNodeClick':['treeviewap','71']},{'click':'btndel'},"
                + "{'confirm':{'callBackId':'delete_dataset','result':'Yes'}}]}", "eb_datasetlist");
        assertTrue(out, out.contains("treeentryentity=[{id=801, pid=0, isgroupnode=false, number=A1, shownumber=null, name=收入,"));
        // The newlines join three outputs into one run: the first delete's confirm prompt, the tip
        // that refuses deletion because accounts exist under the set, and then the second confirm
        // for set 71.
        assertTrue(out, out.contains("confirm [delete_dataset]: 是否删除该数据集，请确认。 (OKCancel)\ntip: 数据集下存在科目成员，无法删除。\nconfirm [delete_dataset]"));
        assertTrue(out, out.contains("state: treeviewap.nodes = [分类一(60)[数据集一(70)]]") && out.contains("state: modellabel.text = 体系7"));
        // The last line of output must be the deletion of 71.
        assertTrue(out, out.endsWith("deleted: eb_dataset 71\n"));
    }
}
