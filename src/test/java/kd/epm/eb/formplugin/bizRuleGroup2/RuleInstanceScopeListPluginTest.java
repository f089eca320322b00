/*
 * Checks that the rule-scope form turns the exescope JSON handed over by its parent list into
 * entry rows, one for each dimension. Each row gets the dimension's name and number, the scope's
 * member numbers, and those members' names looked up in the model's member trees.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleInstanceScopeListPluginTest {
    @Test
    public void showsADimensionARowWithItsMembersNames() throws Exception {
        // The scope names Entity members E1 and E9 (E9 has no member record), Account member
        // Price, and a dimension Nope that the model does not define.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.RuleInstanceScopeListPlugin','formId':'eb_rule_scope',"
                + "'parentFormId':'bos_list','params':{'model':'99000000001',"
                + "'exescope':'{\\'Entity\\':[\\'E1\\',\\'E9\\'],\\'Account\\':[\\'Price\\'],\\'Nope\\':[\\'X\\']}'},"
                + "'entries':{'entryentity':['dimsion','dimnumber','scopename','scope']},'data':{'epm_model':[{'id':99000000001,'number':'M99'}],'epm_dimension':["
                + "{'id':99000000071,'model':99000000001,'number':'Account','name':'科目','membermodel':'epm_accountmembertree'},"
                + "{'id':99000000072,'model':99000000001,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree'}],"
                + "'epm_accountmembertree':[{'id':99000000711,'model':99000000001,'dimension':99000000071,'number':'Price','name':'单价','isleaf':true,'parent':0}],"
                + "'epm_entitymembertree':[{'id':99000000721,'model':99000000001,'dimension':99000000072,'number':'Entity','name':'组织','isleaf':false,'parent':0},"
                + "{'id':99000000722,'model':99000000001,'dimension':99000000072,'number':'E1','name':'一部','isleaf':true,'parent':99000000721}]}}");
        // The Entity row comes first. E9's name becomes a "member has been deleted" text. The
        // unknown dimension leaves an empty row at the end, and the model id stays in the form's
        // parameters.
        assertTrue(out, out.contains("entryentity=[{dimsion=组织, dimnumber=Entity, scopename=[\"一部\",\"E9成员已被删除\"], scope=[\"E1\",\"E9\"]},"
                + " {dimsion=科目, dimnumber=Account, scopename=[\"单价\"], scope=[\"Price\"]}, {}]") && out.contains("model=99000000001"));
    }
}
