/*
 * Tests the rule instance scope plugin in two modes. As a form, it turns an exescope JSON into one
 * row per dimension that shows member names. As a list, it recalculates a selected instance detail
 * log, and the resulting figures are read back through RuleCaseData.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

public class RuleInstanceScopeListPluginTest {
    @Test
    public void showsADimensionARowWithItsMembersNames() throws Exception {
        // exescope maps dimension numbers to member numbers. Member E9 and dimension Nope have no
        // seeded records, which tests the lookups that fail.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.RuleInstanceScopeListPlugin','formId':'eb_rule_scope',"
                + "'parentFormId':'bos_list','params':{'model':'99000000001',"
                + "'exescope':'{\\'Entity\\':[\\'E1\\',\\'E9\\'],\\'Account\\':[\\'Price\\'],\\'Nope\\':[\\'X\\']}'},"
                + "'entries':{'entryentity':['dimsion','dimnumber','scopename','scope']},'data':{'epm_model':[{'id':99000000001,'number':'M99'}],'epm_dimension':["
                + "{'id':99000000071,'model':99000000001,'number':'Account','name':'科目','membermodel':'epm_accountmembertree'},"
                + "{'id':99000000072,'model':99000000001,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree'}],"
                + "'epm_accountmembertree':[{'id':99000000711,'model':99000000001,'dimension':99000000071,'number':'Price','name':'单价','isleaf':true,'parent':0}],"
                + "'epm_entitymembertree':[{'id':99000000721,'model':99000000001,'dimension':99000000072,'number':'Entity','name':'组织','isleaf':false,'parent':0},"
                + "{'id':99000000722,'model':99000000001,'dimension':99000000072,'number':'E1','name':'一部','isleaf':true,'parent':99000000721}]}}");
        // E9 gets a placeholder name that marks the member as deleted. Nope matches no dimension
        // and leaves an empty row. The model id from the params is also shown on the form.
        assertTrue(out, out.contains("entryentity=[{dimsion=组织, dimnumber=Entity, scopename=[\"一部\",\"E9成员已被删除\"], scope=[\"E1\",\"E9\"]},"
                + " {dimsion=科目, dimnumber=Account, scopename=[\"单价\"], scope=[\"Price\"]}, {}]") && out.contains("model=99000000001"));
    }

    @Test
    public void recalculatingAnInstanceOverTwoOrganisationsCarriesTheChainOnForBoth() throws Exception {
        // R1 (Total = Price * Qty) over E1 and E2; R2 (Price = Total / 5) reads the totals, and R1 then reads its prices
        String formula = "[Metric.Amount,Account.Total] = [Metric.Amount,Account.Price] * [Metric.Amount,Account.Qty]";
        // The seeded data is reshaped by string replaces. The first closes R1's record after its
        // formula and appends rule R2, which writes Price from Total / 5. The second turns each
        // 9817 prefix into 9811, so model 98170 becomes 98110, the model that the figures are read
        // from below.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.RuleInstanceScopeListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_rule_inst_detail_log'," + RuleCaseData.input(",'eb_rule_instance_log':[{'id':1711,'model':98170,'bizmodel':98172,'template':0,"
                        + "'templatescope':'{}','curentorg':'E1-一部'}],'eb_rule_inst_detail_log':[{'id':1712,'logid':1711,'rule':1701,"
                        + "'exescope':'{\\'Entity\\':[\\'E1\\',\\'E2\\'],\\'Account\\':[\\'Total\\'],\\'Metric\\':[\\'Amount\\']}'}]")
                        .replace(formula, formula + "'},{'id':1703,'number':'R2','model':98170,'bizctrlrangeid':98171,'status':'1',"
                                + "'formulastring':'[Metric.Amount,Account.Price] = [Metric.Amount,Account.Total] / 5").replace("9817", "9811")
                + ",'actions':[{'select':[1712]},{'itemClick':['toolbarap','recalculate']}]}");
        // Recalculating detail log 1712 reruns rule 1701 over both organisations of its exescope.
        assertTrue(out, out.contains("success: 执行成功。"));
        // E1: Total 5 * 3 = 15, Price 15 / 5 = 3, Total 3 * 3 = 9; E2: Total 2 * 4 = 8, Price 8 / 5 = 1.6, Total 1.6 * 4 = 6.4
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) RuleCaseData.figure(98110L, "E1", "Total")));
        // The Price of 1.6 shows that R2 ran on E2's first Total of 8.
        assertEquals(0, new BigDecimal("1.6").compareTo((BigDecimal) RuleCaseData.figure(98110L, "E2", "Price")));
        // 6.4 is only reached if R1 ran again on E2 with the new price, so the chain continued for
        // the second organisation as well.
        assertEquals(0, new BigDecimal("6.4").compareTo((BigDecimal) RuleCaseData.figure(98110L, "E2", "Total")));
    }
}
