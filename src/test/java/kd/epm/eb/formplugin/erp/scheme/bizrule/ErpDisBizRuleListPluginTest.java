package kd.epm.eb.formplugin.erp.scheme.bizrule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.scheme.ErpSchemeJobs;

/** The rules page of a scheme: its tree of rule sets, or of the scheme's templates. */
public class ErpDisBizRuleListPluginTest {
    @Test
    public void showsTheSchemesTemplatesOnTheTemplateTab() throws Exception {
        String out = ErpSchemeJobs.rulesPage("ErpDisBizRuleListPlugin", "{'tabSelect':['tabap','grouptype_template']},{'tabSelect':['tabap','grouptype_template']}");
        assertTrue(out, out.contains("state: treeviewap.nodes = [全部模板(0)[预算表1(31), 预算表2(32)]]"));
        assertTrue(out, out.contains("state: treeviewap.focus = 31"));
        assertFalse(out, out.contains("其他"));
    }
}
