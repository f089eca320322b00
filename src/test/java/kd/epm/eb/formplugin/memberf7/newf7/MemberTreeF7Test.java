/*
 * Drives the member tree picker and holds DATA and run, which the other pickers in the package
 * reuse. DATA is one model with an organisation dimension 3: the root 30 and the companies 31 and
 * 32. Other tests rewrite its model id 7712 with String.replace, which changes every occurrence.
 * The test here checks the tree, the search focus, the checked count and the tip for a failed
 * search.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MemberTreeF7Test {
    /** Model 7's organisation dimension (3): the root and two companies. */
    static final String DATA = "'data':{'epm_model':[{'id':7712,'number':'M7','reporttype':'2'}],"
            + "'epm_dimension':[{'id':3,'number':'Entity','name':'组织','model':7712,'membermodel':'epm_entitymembertree','dseq':1}],"
            + "'epm_entitymembertree':[{'id':30,'number':'Entity','name':'组织','model':7712,'dimension':3,'isleaf':false,'longnumber':'Entity','dseq':1},"
            + "{'id':31,'number':'E1','name':'一公司','model':7712,'dimension':3,'parent':30,'isleaf':true,'longnumber':'Entity!E1','dseq':2},"
            + "{'id':32,'number':'E2','name':'二公司','model':7712,'dimension':3,'parent':30,'isleaf':true,'longnumber':'Entity!E2','dseq':3}]}";

    /**
     * plugin is a simple class name prefixed with the newf7 package. param goes between single
     * quotes, so its own quotes must be escaped as \\'. layout is a job fragment such as a
     * controls map, placed after DATA. actions is spliced into the actions array as it stands.
     */
    static String run(String plugin, String formId, String param, String layout, String actions) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.memberf7.newf7." + plugin + "','formId':'" + formId + "','appId':'eb',"
                + "'params':{'Member_F7_Param':'" + param + "'}," + DATA + "," + layout + ",'actions':[" + actions + "]}");
    }

    @Test
    public void theTreeShowsTheMembersAndTheSearchGoesToTheOneFound() throws Exception {
        // The first search, for 二, matches the name 二公司 of member 32. Then 31 and 32 are checked,
        // and a search for X9 matches nothing.
        String out = run("MemberTreeF7", "eb_membertreef7", "{\\'modelId\\':7712,\\'dimensionId\\':3,\\'showLeaf\\':true,\\'multiSelect\\':true}",
                "'controls':{'lefttree':'kd.bos.form.control.TreeView','treesearch':'kd.bos.form.control.Search','selected':'kd.bos.form.control.Label'}",
                "{'search':['treesearch','二']},{'treeNodeCheck':['lefttree','31',true]},{'treeNodeCheck':['lefttree','32',true]},"
                        + "{'search':['treesearch','X9']}");
        // The tree shows names with ids, root 30 over its two leaves.
        assertTrue(out, out.contains("state: lefttree.nodes = [组织(30)[一公司(31), 二公司(32)]]"));
        // The focus is set by the first search, which found 32.
        assertTrue(out, out.contains("state: lefttree.focus = 32"));
        // Two of the three members are checked, shown as (2/3).
        assertTrue(out, out.contains("state: selected.text = (2/3)"));
        // The tip comes from the search for X9, which matches no member.
        assertTrue(out, out.contains("tip: 未找到匹配项"));
    }
}
