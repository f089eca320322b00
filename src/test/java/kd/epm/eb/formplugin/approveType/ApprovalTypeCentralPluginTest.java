package kd.epm.eb.formplugin.approveType;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ApprovalTypeCentralPluginTest {
    @Test
    public void existingTypeShowsItsCentralRelationsWithTheSchemesOrg() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.approveType.ApprovalTypeCentralPlugin',"
                + "'formId':'eb_approvaltypeentity','params':{'pkId':'53001'},"
                + "'controls':{'treeview_centralorg':'kd.bos.form.control.TreeView'},"
                + "'data':{'eb_centralrelscheme':[{'id':53201,'entity':{'id':53401,'name':'Head office'}}],"
                + "'eb_approvaltypeentity':[{'id':53001,'centralsplit':false,'entryentity_relation':["
                + "{'id':53011,'budgetorg':{'id':53101},'centralschema':{'id':53201},'validstatus':true,'budgetorgview':{'id':53301}},"
                + "{'id':53012,'budgetorg':{'id':53102},'centralschema':{'id':53201},'validstatus':false,'budgetorgview':{'id':53301}}]}]}}");
        assertTrue(out, out.contains("cb_centralsplit=false"));
        assertTrue(out, out.contains("{budgetorg=53101, centralschema=53201, centralorg=Head office, validstatus=1, budgetorgview=53301}"));
        assertTrue(out, out.contains("{budgetorg=53102, centralschema=53201, centralorg=Head office, validstatus=0, budgetorgview=53301}"));
        assertTrue(out, out.contains("tabap1.visible = false"));
    }
}
