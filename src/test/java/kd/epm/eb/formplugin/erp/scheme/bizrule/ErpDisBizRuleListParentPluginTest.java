package kd.epm.eb.formplugin.erp.scheme.bizrule;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.scheme.ErpSchemeJobs;

/** The rules page's base: an empty left tree, the list refreshed on a click, a search that finds nothing. */
public class ErpDisBizRuleListParentPluginTest {
    @Test
    public void opensOnAnEmptyTree() throws Exception {
        String out = ErpSchemeJobs.rulesPage("ErpDisBizRuleListParentPlugin",
                "{'treeNodeClick':['treeviewap','31']},{'treeNodeClick':['treeviewap','32']},{'search':['searchap','R1']}");
        assertTrue(out, out.contains("state: treeviewap.nodes = [null(null), null(null)]"));
        assertTrue(out, out.contains("tip: 未找到匹配项"));
    }
}
