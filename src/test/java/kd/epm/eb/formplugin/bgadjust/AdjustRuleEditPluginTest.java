/*
 * Drives the eb_adjustrule edit form for model 17001 through Jobs.run and checks its headers and
 * saves. The data gives the model a dataset over three dimensions: Entity as a system dimension,
 * and Project and Channel as user-defined ones. The actions save once with no name, then set the
 * rule name, add two entry rows, fill entity, adjentity and account in each, and save again. The
 * test expects the custom columns headed by the user-defined names, an empty-name tip and both
 * rows in the saved record.
 */
package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AdjustRuleEditPluginTest {
    @Test
    public void showsTheCustomDimensionsAndSavesANamedRule() throws Exception {
        // The entity and account values are plain strings, and the saved record must show them
        // exactly as they were set.
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.bgadjust.AdjustRuleEditPlugin','formId':'eb_adjustrule',"
                + "'params':{'model':17001},'controls':{'entryentity':'kd.bos.form.control.EntryGrid','bizmodel':'kd.bos.form.field.BasedataEdit','datatype':'kd.bos.form.field.BasedataEdit',"
                + "'changetype':'kd.bos.form.field.BasedataEdit','currency':'kd.bos.form.field.BasedataEdit','dataset':'kd.bos.form.field.BasedataEdit',"
                + "'budgetperiods':'kd.bos.form.field.BasedataEdit'},'operations':{'save':'save'},"
                + "'fields':{'eb_adjustrule':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel','rulename':'lang'}},"
                + "'entries':{'entryentity':['entity','account','adjentity','adjaccount']},"
                + "'data':{'epm_model':[{'id':17001,'number':'M17','reporttype':'7'}],'eb_businessmodel':[{'id':17002,'model':17001,'number':'AUNNALBUDGET','name':'年度预算'}],"
                + "'eb_dataset':[{'id':17003,'model':17001,'businessmodel':17002,'entryentity':[{'datasetdim':{'id':17011}},{'datasetdim':{'id':17012}},"
                + "{'datasetdim':{'id':17013}}]}],"
                + "'epm_dimension':[{'id':17011,'model':17001,'number':'Entity','name':'组织','issysdimension':true,'dseq':1},"
                + "{'id':17012,'model':17001,'number':'Project','name':'项目','issysdimension':false,'dseq':2,'membermodel':'epm_userdefinedmembertree'},"
                + "{'id':17013,'model':17001,'number':'Channel','name':'渠道','issysdimension':false,'dseq':3,'membermodel':'epm_userdefinedmembertree'}]},"
                + "'actions':[{'operate':'save'},{'set':['rulename','差旅调整']},{'addRow':'entryentity'},{'addRow':'entryentity'},"
                + "{'set':['entity','E1!!10!!Org 1',0]},{'set':['adjentity','Org 1',0]},{'set':['account','A1!!10!!Acc 1',0]},"
                + "{'set':['entity','E2!!10!!Org 2',1]},{'set':['adjentity','Org 2',1]},{'set':['account','A2!!10!!Acc 2',1]},{'operate':'save'}]}";
        String out = Jobs.run(run);
        // adjcustomdim1 takes Project's name (dseq 2) and adjcustomdim2 takes Channel's (dseq 3);
        // the system Entity dimension gets no custom column.
        assertTrue(out, out.contains("state: entryentity.adjcustomdim1.header = 项目") && out.contains("state: entryentity.adjcustomdim2.header = 渠道"));
        // The first save action runs before rulename is set, which is why the tip appears.
        assertTrue(out, out.contains("tip: 规则名称不能为空。"));
        // Each saved entry row gains an id, and only the text up to id= is matched, not its value.
        assertTrue(out, out.contains("saved: eb_adjustrule {rulename=差旅调整, model=17001") && out.contains("entryentity=[{entity=E1!!10!!Org 1, "
                + "adjentity=Org 1, account=A1!!10!!Acc 1, id=") && out.contains("{entity=E2!!10!!Org 2, adjentity=Org 2, account=A2!!10!!Acc 2, id="));
    }
}
