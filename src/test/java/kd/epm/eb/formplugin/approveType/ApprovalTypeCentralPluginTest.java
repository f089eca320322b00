/*
 * Tests the central split part of the approval type form. Opening an existing type by pkId loads
 * its relation rows, filling centralorg from the entity of each row's scheme and hiding the tab.
 * For a new type, the schemes of the model's central ranges fill the org tree. Clicking btn_add1
 * with nothing checked tips, and once a scheme is checked it is added as a relation row.
 */
package kd.epm.eb.formplugin.approveType;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ApprovalTypeCentralPluginTest {
    @Test
    public void existingTypeShowsItsCentralRelationsWithTheSchemesOrg() throws Exception {
        // No actions are given, so only the form opening runs and its loaded state is printed.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.approveType.ApprovalTypeCentralPlugin',"
                + "'formId':'eb_approvaltypeentity','params':{'pkId':'53001'},"
                + "'controls':{'treeview_centralorg':'kd.bos.form.control.TreeView'},"
                + "'data':{'eb_centralrelscheme':[{'id':53201,'entity':{'id':53401,'name':'Head office'}}],"
                + "'eb_approvaltypeentity':[{'id':53001,'centralsplit':false,'entryentity_relation':["
                + "{'id':53011,'budgetorg':{'id':53101},'centralschema':{'id':53201},'validstatus':true,'budgetorgview':{'id':53301}},"
                + "{'id':53012,'budgetorg':{'id':53102},'centralschema':{'id':53201},'validstatus':false,'budgetorgview':{'id':53301}}]}]}}");
        assertTrue(out, out.contains("cb_centralsplit=false"));
        // validstatus true and false are shown as 1 and 0. Head office comes from the entity of
        // scheme 53201.
        assertTrue(out, out.contains("{budgetorg=53101, centralschema=53201, centralorg=Head office, validstatus=1, budgetorgview=53301}"));
        assertTrue(out, out.contains("{budgetorg=53102, centralschema=53201, centralorg=Head office, validstatus=0, budgetorgview=53301}"));
        // The type has centralsplit false, and tabap1 is hidden.
        assertTrue(out, out.contains("tabap1.visible = false"));
    }

    @Test
    public void theCheckedSchemesOfTheRangesAreAddedAsCentralRelations() throws Exception {
        // The defaults set model 53501 and business model 53502, which are the ones range 53601 is
        // keyed to. Its two schemes and its dimview 53301 feed the tree and the added rows.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.approveType.ApprovalTypeCentralPlugin','formId':'eb_approvaltypeentity',"
                + "'controls':{'treeview_centralorg':'kd.bos.form.control.TreeView','label_org_all':'kd.bos.form.control.Label',"
                + "'label_org_selected':'kd.bos.form.control.Label','tabap1':'kd.bos.form.container.Tab','entryentity_relation':'kd.bos.form.control.EntryGrid'},"
                + "'fields':{'eb_approvaltypeentity':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel','cb_centralsplit':'bool'}},"
                + "'entries':{'entryentity_relation':['budgetorg','centralschema','centralorg','validstatus','budgetorgview']},"
                + "'defaults':{'eb_approvaltypeentity':{'model':53501,'bizmodel':53502}},"
                + "'data':{'epm_model':[{'id':53501,'number':'M','reporttype':'2'}],'eb_businessmodel':[{'id':53502,'model':53501,'name':'BM'}],"
                + "'eb_centralrelrange':[{'id':53601,'model':53501,'bizmodel':{'id':53502,'name':'BM'},'status':'1','dimview':53301}],"
                + "'eb_centralrelscheme':[{'id':53201,'centralrange':53601,'entity':{'id':53401,'name':'Head office'},'name':'S1'},"
                + "{'id':53202,'centralrange':53601,'entity':{'id':53402,'name':'Branch'},'name':'S2'}]},"
                + "'actions':[{'set':['cb_centralsplit',true]},{'click':'btn_add1'},{'treeNodeCheck':['treeview_centralorg','53202',true]},{'click':'btn_add1'}]}");
        // Both schemes of the range are counted, giving 2.
        assertTrue(out, out.contains("label_org_all.text = 2"));
        // The first btn_add1 runs before any node is checked.
        assertTrue(out, out.contains("tip: 请选择要添加的记录。"));
        // Checking scheme 53202 adds a row whose budgetorg is that scheme's entity 53402 and whose
        // budgetorgview is the range's dimview 53301.
        assertTrue(out, out.contains("{budgetorg=53402, centralschema=53202, centralorg=Branch, budgetorgview=53301}"));
    }
}
