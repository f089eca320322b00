/*
 * Drives the execution case list. It sets model 98170 and business model 98171, selects case rows
 * and clicks bar_exec. It then answers the dialog that follows and checks the log text in the
 * output and the figures written to RuleCaseData.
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
     * The default answer closes the range selector on Entity E1 alone (range '10', prop false), so
     * only E1 should receive a figure and E2 stays null.
     */
    private static String run(String selected) throws Exception {
        return run(RuleCaseData.input(""), selected, "{'closed':{'actionId':'eb_rulecaseexecrange_sel','returnData':'{\\'Entity\\':[{\\'number\\':\\'E1\\',\\'range\\':\\'10\\',\\'prop\\':false}]}'}}");
    }

    private static String run(String data, String selected, String answer) throws Exception {
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.rulemanage.ruleexecute.RuleExecCaseListPlugin','formId':'eb_ruleexeccaselist',"
                + "'appId':'eb','billFormId':'eb_ruleexeccase',"
                + "'fields':{'eb_ruleexeccaselist':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel'}}," + data
                + ",'actions':[{'set':['model',98170]},{'set':['bizmodel',98171]},{'select':[" + selected + "]},{'itemClick':['toolbarap','bar_exec']}," + answer + "]}");
    }

    @Test
    public void runsTheChosenCasesOverTheRangeChosen() throws Exception {
        String out = run("1700");
        assertTrue(out, out.contains("opened: eb_rulecaseexecrange_sel [Modal, callback eb_rulecaseexecrange_sel to") && out.contains("{model=98170, bizModel=98171, ruleCaseIds="));
        // compareTo rather than equals, so 15 still matches a result carried with another scale,
        // such as 15.00.
        assertEquals(0, new BigDecimal(15).compareTo((BigDecimal) RuleCaseData.figure("E1", "Total")));
        assertNull(RuleCaseData.figure("E2", "Total"));
        assertTrue(out, out.contains("规则：R1的执行范围：{Account=[Total], Entity=[E1], Metric=[Amount]}。"));
        assertTrue(out, out.contains("case=C1-方案一,") && out.contains("type=2, status=4, progress=100%,") && out.contains("log=执行成功}"));
    }

    /** A case waiting for its update is rebuilt on Yes: its new rows refer to its rules by id (rulename set to the id), which it then takes up. */
    @Test
    public void rebuildsACaseWaitingForItsUpdateAndTakesUpItsRules() throws Exception {
        // Changing updatestatus from A to C marks the case as waiting for its update, which brings
        // up the confirm dialog barExec, answered Yes, in place of the range selector.
        String out = run(RuleCaseData.input("").replace("'updatestatus':'A'", "'updatestatus':'C'"), "1700", "{'confirm':{'callBackId':'barExec','result':'Yes'}}");
        assertTrue(out, out.contains("您选择的行中有待更新状态的方案，请确认是否自动更新。") && out.contains("selectruleentity=[{rulename=1701,"));
        assertTrue(out, out.contains("bizrule=R1, execseq=1, status=4,") && out.contains("规则：R1的Entity维度适用范围无成员"));
        assertTrue(out, out.contains("type=2, status=4, progress=100%,") && out.contains("log=执行成功}"));
    }

    @Test
    public void runsNothingWithoutACaseChosen() throws Exception {
        // An empty select list chooses no row, so bar_exec stops at the tip and writes no figure.
        String out = run("");
        assertTrue(out, out.contains("请至少选择一条方案。"));
        assertNull(RuleCaseData.figure("E1", "Total"));
    }
}
