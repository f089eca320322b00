/*
 * Opens the view member reference form for member number M1 in view 93700000012 and clicks the
 * link on the first grid row. The test checks that the row pairs the current view's member with
 * the member it refers to, and that the link returns the target member and its view to the caller.
 */
package kd.epm.eb.formplugin.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ViewMemberRefPluginTest {
    @Test
    public void currentViewsReferenceComesFirstAndLinkReturnsIt() throws Exception {
        // Both members carry number M1. Member 021 sits in view V1 with membersource 1. Member 022
        // sits in V2, the form's view, with membersource 3 and refview pointing back to V1.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.ViewMemberRefPlugin','formId':'eb_viewmemberref',"
                + "'params':{'model':93700000000,'dimension':93700000001,'view':93700000012,'number':'M1'},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'data':{'eb_viewmember':["
                + "{'id':93700000021,'model':93700000000,'dimension':93700000001,'number':'M1','name':'Src','shownumber':'M1','membersource':'1',"
                + "'view':{'id':93700000011,'name':'V1'}},"
                + "{'id':93700000022,'model':93700000000,'dimension':93700000001,'number':'M1','name':'Ref','shownumber':'M1','membersource':'3',"
                + "'view':{'id':93700000012,'name':'V2'},'refview':{'id':93700000011}}]},"
                + "'actions':[{'hyperLinkClick':['entryentity','totarview',0]}]}");
        // The first row targets 022, the member in the current view.
        assertTrue(out, out.contains("tarid=93700000022"));
        // Its source is 021, the member in the referenced view V1.
        assertTrue(out, out.contains("orgid=93700000021"));
        // The hyperlink on row 0 returns the target id together with its view id.
        assertTrue(out, out.contains("returned: {tarid=93700000022, tarviewid=93700000012}"));
    }
}
