/*
 * Drives the data set list form of model 97063 through Jobs.behindGate in two scenarios. In the
 * first, a delete of DS1, which owns account A1, is refused, while the empty DS2 is deleted. In
 * the second, a dimension is added through the eb_dimselect selection form, and DS1 is saved with
 * it appended to its entries.
 */
package kd.epm.eb.formplugin.dataset;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DataSetListPluginTest {
    /** Behind the licence gate: the first data set shows its accounts and keeps them (no delete); the empty second one is deleted. */
    @Test
    public void onlyADataSetWithoutAccountsIsDeleted() throws Exception {
        // Actions run in order: delete with the initial selection, confirm Yes, click node 71,
        // delete again, confirm Yes. The first delete meets DS1 (70), which account 801 points to,
        // so it only gives a tip; the second deletes DS2. DS1's model is given as a nested object,
        // while DS2's is a bare id.
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataset.DataSetListPlugin','formId':'eb_datasetlist','appId':'bgmd','params':{'model':97063},"
                + "'controls':{'treeentryentity':'kd.bos.form.control.TreeEntryGrid','model':'kd.bos.form.field.BasedataEdit','treeviewap':'kd.bos.form.control.TreeView',"
                + "'entryentity':'kd.bos.form.control.EntryGrid','tabap':'kd.bos.form.container.Tab','searchap':'kd.bos.form.control.Search','billlistap':'kd.bos.list.BillList',"
                + "'modellabel':'kd.bos.form.control.Label','btndel':'kd.bos.form.control.Button'},'fields':{'eb_datasetlist':{'model':'ref:epm_model'}},"
                + "'data':{'epm_model':[{'id':97063,'number':'M7','name':'体系7','reporttype':'2'}],'eb_datasetcatalog':[{'id':60,'number':'C1','name':'分类一','model':97063,'parent':0}],"
                + "'eb_dataset':[{'id':70,'number':'DS1','name':'数据集一','model':{'id':97063,'number':'M7','reporttype':'2'},'catalog':60,'createdate':'2026-01-01'},{'id':71,'number':'DS2','name':'数据集二','model':97063,'catalog':60,'createdate':'2026-01-02'}],"
                + "'epm_accountmembertree':[{'id':801,'number':'A1','name':'收入','model':97063,'dataset':70}]},"
                + "'actions':[{'click':'btndel'},{'confirm':{'callBackId':'delete_dataset','result':'Yes'}},{'treeNodeClick':['treeviewap','71']},{'click':'btndel'},"
                + "{'confirm':{'callBackId':'delete_dataset','result':'Yes'}}]}", "eb_datasetlist");
        // A1 in the grid shows DS1 (70) was the data set displayed before any node click.
        assertTrue(out, out.contains("treeentryentity=[{id=801, pid=0, isgroupnode=false, number=A1, shownumber=null, name=收入,"));
        // The newline-joined text fixes the order: first confirm, then the tip about accounts,
        // then the second confirm.
        assertTrue(out, out.contains("confirm [delete_dataset]: 是否删除该数据集，请确认。 (OKCancel)\ntip: 数据集下存在科目成员，无法删除。\nconfirm [delete_dataset]"));
        // The tree holds the catalog with DS1 beneath it, and the label shows the model's name.
        assertTrue(out, out.contains("state: treeviewap.nodes = [分类一(60)[数据集一(70)]]") && out.contains("state: modellabel.text = 体系7"));
        // endsWith makes the delete of DS2 (71) the last line printed.
        assertTrue(out, out.endsWith("deleted: eb_dataset 71\n"));
    }

    /** The dimensions chosen in the selection form that the list opens (its OK, in that form) are added to the data set, which is saved. */
    @Test
    public void theDimensionsChosenInTheSelectionAreAddedAndSaved() throws Exception {
        // The forms entry binds eb_dimselect to its DimensionSelect plugin, and 'in' actions act
        // inside that form. DS1 holds dimensions 1 and 3 and DS2 holds 1 and 4, so Channel (4) is
        // the model's only dimension DS1 lacks, and it is what selecting row 0 returns.
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataset.DataSetListPlugin','formId':'eb_datasetlist','appId':'bgmd','params':{'model':97063},"
                + "'forms':{'eb_dimselect':['kd.epm.eb.formplugin.dataset.DimensionSelect']},"
                + "'controls':{'treeentryentity':'kd.bos.form.control.TreeEntryGrid','model':'kd.bos.form.field.BasedataEdit','treeviewap':'kd.bos.form.control.TreeView',"
                + "'entryentity':'kd.bos.form.control.EntryGrid','tabap':'kd.bos.form.container.Tab','searchap':'kd.bos.form.control.Search','billlistap':'kd.bos.list.BillList',"
                + "'modellabel':'kd.bos.form.control.Label'},'fields':{'eb_datasetlist':{'model':'ref:epm_model','dimname':'ref:epm_dimension'},'eb_dimselect':{'number':'ref:epm_dimension'}},"
                + "'data':{'epm_model':[{'id':97063,'number':'M7','name':'体系7','reporttype':'2'}],'eb_datasetcatalog':[{'id':60,'number':'C1','name':'分类一','model':97063,'parent':0}],"
                + "'eb_businessmodel':[{'id':75,'number':'B1','name':'业务一','model':97063}],"
                + "'eb_dataset':[{'id':70,'number':'DS1','name':'数据集一','model':{'id':97063,'number':'M7','reporttype':'2'},'catalog':60,'createdate':'2026-01-01','businessmodel':75,'entryentity':[{'datasetdim':1},{'datasetdim':3}]},"
                + "{'id':71,'number':'DS2','name':'数据集二','model':97063,'catalog':60,'createdate':'2026-01-02','businessmodel':75,'entryentity':[{'datasetdim':1},{'datasetdim':4}]}],"
                + "'epm_dimension':[{'id':1,'model':97063,'number':'Entity','name':'组织','shortnumber':'Ent','dseq':1},"
                + "{'id':3,'model':97063,'number':'Product','name':'产品','shortnumber':'Pro','dseq':3,'issysdimension':false},"
                + "{'id':4,'model':97063,'number':'Channel','name':'渠道','shortnumber':'Cha','dseq':4,'issysdimension':false}],"
                + "'epm_accountmembertree':[{'id':801,'number':'A1','name':'收入','model':97063,'dataset':70}]},'entries':{'entryentity':['dimnumber','dimname','issysset','number']},"
                + "'actions':[{'treeNodeClick':['treeviewap','70']},{'operate':'adddim'},{'in':'eb_dimselect','selectRows':['entryentity',[0]]},"
                + "{'in':'eb_dimselect','itemClick':['toolbarap','btnsure']}]}", "eb_datasetlist");
        // the selection renamed its callback (no related accounts to deal with), returned Channel and closed; the list added it and saved the data set
        assertTrue(out, out.contains("opened: eb_dimselect [Modal, callback addDimensionNoDeal to kd.epm.eb.formplugin.dataset.DataSetListPlugin]")
                && out.contains("eb_dimselect: closed"));
        // The list's entry grid gains a row for Channel, whose dimname holds the referenced
        // dimension.
        assertTrue(out, out.contains("{dimnumber=Channel, dimname={number=Channel,"));
        // Entry ids of ten or more digits are replaced with N, so the compare checks that
        // datasetdim 4 follows 1 and 3 without depending on id values.
        assertTrue(out, out.replaceAll("id=\\d{10,}", "id=N").contains("saved: eb_dataset {number=DS1, entryentity=[{datasetdim=1, id=N}, {datasetdim=3, id=N}, {datasetdim=4, id=N}]"));
    }
}
