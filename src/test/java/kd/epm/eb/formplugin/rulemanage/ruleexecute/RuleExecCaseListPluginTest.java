/*
 * Runs the rule execution case list plugin through Jobs.run on a scripted list page, then checks
 * the printed output and the stored figures. The shared helper sets the model and business model,
 * selects the given case rows and clicks the execute item. It then closes the range dialog with a
 * returned range of entity E1 only.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

public class RuleExecCaseListPluginTest {
    /**
     * selected is spliced verbatim into the select array, so "1700" selects one row and "" leaves
     * the selection empty.
     */
    private static String run(String selected) throws Exception {
        // The closed action answers the eb_rulecaseexecrange_sel dialog opened after bar_exec, and
        // its returnData names only E1.
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.rulemanage.ruleexecute.RuleExecCaseListPlugin','formId':'eb_ruleexeccaselist',"
                + "'appId':'eb','billFormId':'eb_ruleexeccase',"
                + "'fields':{'eb_ruleexeccaselist':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel'}}," + RuleCaseData.input("")
                + ",'actions':[{'set':['model',98170]},{'set':['bizmodel',98171]},{'select':[" + selected + "]},{'itemClick':['toolbarap','bar_exec']},"
                + "{'closed':{'actionId':'eb_rulecaseexecrange_sel','returnData':'{\\'Entity\\':[{\\'number\\':\\'E1\\',\\'range\\':\\'10\\',\\'prop\\':false}]}'}}]}");
    }

    @Test
    public void runsTheChosenCasesOverTheRangeChosen() throws Exception {
        String out = run("1700");
        assertTrue(out, out.contains("opened: eb_rulecaseexecrange_sel [Modal, callback eb_rulecaseexecrange_sel to") && out.contains("{model=98170, bizModel=98171, ruleCaseIds="));
        // compareTo ignores BigDecimal scale, so 15 and 15.00 both pass.
        assertEquals(0, new BigDecimal(15).compareTo((BigDecimal) RuleCaseData.figure("E1", "Total")));
        // E2 stays empty because the returned range held only E1.
        assertNull(RuleCaseData.figure("E2", "Total"));
        assertTrue(out, out.contains("规则：R1的执行范围：{Account=[Total], Entity=[E1], Metric=[Amount]}。"));
        assertTrue(out, out.contains("case=C1-方案一,") && out.contains("type=2, status=4, progress=100%,") && out.contains("log=执行成功}"));
    }

    @Test
    public void runsNothingWithoutACaseChosen() throws Exception {
        String out = run("");
        assertTrue(out, out.contains("请至少选择一条方案。"));
        // With no case chosen, nothing is written for E1.
        assertNull(RuleCaseData.figure("E1", "Total"));
    }
}
