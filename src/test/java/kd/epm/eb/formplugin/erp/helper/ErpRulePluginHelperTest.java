package kd.epm.eb.formplugin.erp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.scheme.ErpSchemeJobs;

/** The scheme's rules page opens the rule in focus read only through the helper (the rule's number is its link). */
public class ErpRulePluginHelperTest {
    @Test
    public void opensTheFocusedRuleReadOnly() throws Exception {
        String out = ErpSchemeJobs.rulesPage("ErpDisBizRuleListPlugin",
                "{'select':[94700000041,94700000042]},{'hyperLinkClick':['billlistap','name',0]},{'select':[94700000042]},{'hyperLinkClick':['billlistap','number',0]}");
        assertEquals(out, 2, out.split("\nopened: ").length);
        assertTrue(out, out.contains("opened: eb_rulemanage5 [MainNewTabPage, caption 业务规则-只读模式, EDIT]"));
        assertTrue(out, out.contains("\"ruleIdLongList\":[94700000042],\"readonlyBoolean\":true,\"modelIdLong\":94700000007"));
    }
}
