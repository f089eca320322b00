/*
 * Tests the virtual member form on an Entity dimension whose tree holds a root, two members
 * numbered with an _inv suffix and a plain member E3. Once the model and dimension are set, search
 * fills the grid, and a selected row can be deleted. Search with no model set is refused.
 */
package kd.epm.eb.formplugin.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class VitualMemberPluginTest {
    /**
     * Every test uses the same form setup and data; only the action list changes, and it is pasted
     * in as JSON objects.
     */
    private static String run(String actions) throws Exception {
        // Each member's dimension is given as an object with id and number, not as a bare id.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.VitualMemberPlugin','formId':'eb_vitualmember',"
                + "'controls':{'dimension':'kd.bos.form.field.BasedataEdit','entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'fields':{'eb_vitualmember':{'model':'ref:epm_model','dimension':'ref:epm_dimension'}},"
                + "'entries':{'entryentity':['dimensionid','dimnumber','membernumber']},"
                + "'data':{'epm_model':[{'id':49001,'number':'M49'}],'epm_dimension':[{'id':49011,'model':49001,'number':'Entity',"
                + "'membermodel':'epm_entitymembertree','dseq':1}],'epm_entitymembertree':["
                + "{'id':49021,'model':49001,'dimension':{'id':49011,'number':'Entity'},'number':'Entity','level':1},"
                + "{'id':49022,'model':49001,'dimension':{'id':49011,'number':'Entity'},'number':'E1._inv','parent':49021,'level':2,'isleaf':true},"
                + "{'id':49023,'model':49001,'dimension':{'id':49011,'number':'Entity'},'number':'E2._inv','parent':49021,'level':2,'isleaf':true},"
                + "{'id':49024,'model':49001,'dimension':{'id':49011,'number':'Entity'},'number':'E3','parent':49021,'level':2,'isleaf':true}]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void listsTheDimensionsVirtualMembersAndDeletesTheSelectedOne() throws Exception {
        // After search, grid row 0 is E1._inv and row 1 is E2._inv, so selecting index 1 picks
        // E2._inv, id 49023.
        String out = run("{'set':['model',49001]},{'set':['dimension',49011]},{'click':'search'},{'selectRows':['entryentity',[1]]},{'click':'delete'}");
        // Only the two _inv members are listed; the root and E3 are left out.
        assertTrue(out, out.contains("entryentity=[{dimensionid=49011, dimnumber=Entity, membernumber=E1._inv}, "
                + "{dimensionid=49011, dimnumber=Entity, membernumber=E2._inv}]"));
        // The success message is followed directly by the deletion of 49023, the selected row.
        assertTrue(out, out.contains("success: save success !!!\ndeleted: epm_entitymembertree 49023\n"));
    }

    @Test
    public void searchWithoutModelIsRefused() throws Exception {
        // No set actions run first, so the model is empty when search is clicked.
        assertTrue(run("{'click':'search'}").contains("please check model"));
    }
}
