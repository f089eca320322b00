/*
 * Checks the base behaviour of the scheme's other-base-data page when no data exists: two node
 * clicks, then a search for abc.
 */
package kd.epm.eb.formplugin.erp.scheme;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** An other-base-data page of the scheme: its left tree, the clicked node kept, a search that finds nothing. */
public class AbstractErpOtherBaseDataFormPluginTest {
    @Test
    public void keepsTheClickedNodeAndSaysWhenASearchFindsNothing() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.AbstractErpOtherBaseDataFormPlugin','formId':'eb_disscheme_other',"
                + "'params':{'schemeContext':'" + ErpSchemeJobs.encoded(ErpSchemeJobs.context(7001L, 94700000007L)) + "'},"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search'},"
                + "'actions':[{'treeNodeClick':['treeviewap','n1']},{'treeNodeClick':['treeviewap','n2']},{'search':['searchap','abc']}]}");
        // The search for abc matches nothing and shows the not-found tip.
        assertTrue(out, out.contains("tip: 未找到匹配项"));
        // The tree state lists two nodes whose text and id both print as null.
        assertTrue(out, out.contains("state: treeviewap.nodes = [null(null), null(null)]"));
    }
}
