/*
 * Tests the multi-dimension member picker on model 7715 with two dimensions, Entity and Account,
 * each shown in its own left tree. The test checks members in each tree, adds them, and expects
 * one row for each combination of the checked members. A single action list runs in order: an add
 * with nothing checked, the checks, a second add, then OK. The assertions read the tip, the
 * rendered Entity tree, the entry rows, and the JSON handed back to the parent.
 */
package kd.epm.eb.formplugin.memberf7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MultiDimMemberF7PluginTest {
    @Test
    public void theMembersCheckedInEachDimensionsTreeAreCombinedIntoRowsAndOkReturnsThem() throws Exception {
        // Registers six tree controls, treeleft0 to treeleft5, as TreeView, although only two
        // dimensions are passed. Tree index i serves the dimension at position i in
        // mutildimf7_dimNums.
        StringBuilder trees = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            trees.append("'treeleft").append(i).append("':'kd.bos.form.control.TreeView',");
        }
        // The first buttonadd runs before anything is checked, which produces the tip asserted
        // below. E1 and E2 are checked in treeleft0 and A1 in treeleft1 before the second add.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.memberf7.MultiDimMemberF7Plugin','formId':'eb_multidimmemberf7','appId':'eb',"
                + "'parentFormId':'eb_parent','params':{'model':7715,'KEY_MODEL_ID':7715,'mutildimf7_dimNums':['Entity','Account']},"
                + "'data':{'epm_model':[{'id':7715,'number':'M7','reporttype':'2'}],"
                + "'epm_dimension':[{'id':3,'number':'Entity','name':'组织','model':7715,'membermodel':'epm_entitymembertree','dseq':1},"
                + "{'id':4,'number':'Account','name':'科目','model':7715,'membermodel':'epm_accountmembertree','dseq':2}],"
                + "'epm_entitymembertree':[{'id':30,'number':'Entity','name':'组织','model':7715,'dimension':3,'isleaf':false,'longnumber':'Entity','dseq':1},"
                + "{'id':31,'number':'E1','name':'一公司','model':7715,'dimension':3,'parent':30,'isleaf':true,'longnumber':'Entity!E1','dseq':2},"
                + "{'id':32,'number':'E2','name':'二公司','model':7715,'dimension':3,'parent':30,'isleaf':true,'longnumber':'Entity!E2','dseq':3}],"
                + "'epm_accountmembertree':[{'id':40,'number':'Account','name':'科目','model':7715,'dimension':4,'isleaf':false,'longnumber':'Account','dseq':1},"
                + "{'id':41,'number':'A1','name':'收入','model':7715,'dimension':4,'parent':40,'isleaf':true,'longnumber':'Account!A1','dseq':2}]},"
                + "'entries':{'selentryentity':['ismember0','membid0','membtext0','ismember1','membid1','membtext1']},"
                + "'fields':{'eb_multidimmemberf7':{'view0':'ref:eb_dimensionview','view1':'ref:eb_dimensionview','showdisable':'bool'}},"
                + "'controls':{" + trees + "'labelleftchoose0':'kd.bos.form.control.Label','labelleftchoose1':'kd.bos.form.control.Label',"
                + "'selentryentity':'kd.bos.form.control.EntryGrid','searchapleft0':'kd.bos.form.control.Search',"
                + "'searchapleft1':'kd.bos.form.control.Search','searchapright':'kd.bos.form.control.Search'},"
                + "'actions':[{'click':'buttonadd'},{'treeNodeCheck':['treeleft0','E1',true]},{'treeNodeCheck':['treeleft0','E2',true]},"
                + "{'treeNodeCheck':['treeleft1','A1',true]},{'click':'buttonadd'},{'click':'btn_sure'}]}");
        // Comes from the first add, when no Entity member has been checked yet.
        assertTrue(out, out.contains("tip: 还未选择组织成员"));
        // The Entity tree sits under a root node with id 0, and its children follow their dseq
        // order, E1 then E2.
        assertTrue(out, out.contains("state: treeleft0.nodes = [ root(0)[Entity 组织(Entity)[E1 一公司(E1), E2 二公司(E2)]]]"));
        // Two Entity members times one Account member gives 2 rows. Each row pairs an Entity id
        // (31 or 32) in the column-0 fields with A1's id 41 in the column-1 fields.
        assertTrue(out, out.contains("selentryentity=[{membtext0=E1 一公司, ismember0=true, membid0=31, membtext1=A1 收入, ismember1=true, membid1=41}, "
                + "{membtext0=E2 二公司, ismember0=true, membid0=32, membtext1=A1 收入, ismember1=true, membid1=41}]"));
        // OK (registered as BTN_SURE, clicked as btn_sure) hands the rows back and closes
        assertTrue(out, out.contains("returned: {\"dimViewInfos\":[{\"dimNumber\":\"Entity\"},{\"dimNumber\":\"Account\"}],\"memberRows\":[[{\"member\":true,"
                + "\"memberId\":31},{\"member\":true,\"memberId\":41}],[{\"member\":true,\"memberId\":32},{\"member\":true,\"memberId\":41}]]}\nclosed"));
    }
}
