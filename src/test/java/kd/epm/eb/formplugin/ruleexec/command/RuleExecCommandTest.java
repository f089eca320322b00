/*
 * Drives RuleExecCaseListPlugin on the rule case list. Each run sets the model and business model,
 * selects case 1700 and clicks execute. It then answers the range picker with one Entity member at
 * range 50, and the tests check cube figures and output. Each test uses its own model id, and run
 * swaps in R1's formula, the case's update status and extra records such as eb_param settings by
 * plain text replacement.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

/** The rule case list's execution builds the command of each case chosen (RuleExecCaseService) and runs it on the rule pool. */
public class RuleExecCommandTest {
    /** Runs case C1 of rule R1 in a model of its own (model, data set and rules are kept in the process's caches). */
    private static String run(long model, String rule, String entity, String more) throws Exception {
        // Runs with update status 'A', the status RuleCaseData writes, and no actions after the
        // picker's answer.
        return run(model, rule, entity, more, "A");
    }

    private static String run(long model, String rule, String entity, String more, String status) throws Exception {
        return run(model, rule, entity, more, status, "");
    }

    /**
     * The model must end in 0: model / 10 replaces the 9817 prefix, so 98130 gives business model
     * 98131 and data set 98132, which the set actions repeat as model and model + 1. rule replaces
     * R1's whole formula and may add more rule records by closing the quote and brace itself. A
     * non-empty actions argument must begin with a comma.
     */
    private static String run(long model, String rule, String entity, String more, String status, String actions) throws Exception {
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.rulemanage.ruleexecute.RuleExecCaseListPlugin','formId':'eb_ruleexeccaselist',"
                + "'appId':'eb','billFormId':'eb_ruleexeccase','fields':{'eb_ruleexeccaselist':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel'}},"
                + RuleCaseData.input(more).replace("9817", String.valueOf(model / 10))
                        .replace("[Metric.Amount,Account.Total] = [Metric.Amount,Account.Price] * [Metric.Amount,Account.Qty]", rule)
                        .replace("'updatestatus':'A'", "'updatestatus':'" + status + "'")
                + ",'actions':[{'set':['model'," + model + "]},{'set':['bizmodel'," + (model + 1) + "]},{'select':[1700]},{'itemClick':['toolbarap','bar_exec']},"
                + "{'closed':{'actionId':'eb_rulecaseexecrange_sel','returnData':'{\\'Entity\\':[{\\'number\\':\\'" + entity + "\\',\\'range\\':\\'50\\',\\'prop\\':false}]}'}}" + actions + "]}");
    }

    @Test
    public void aRuleOfNullClearsItsCellsInTheRangeChosen() throws Exception {
        // Worked: "Price = null" over E1 removes E1's price 5, and the asserts check that E1's Qty
        // 3 and E2's Price 2 are left as they were.
        String out = run(98130L, "[Metric.Amount,Account.Price] = null", "E1", "");
        assertNull(RuleCaseData.figure(98130L, "E1", "Price"));
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) RuleCaseData.figure(98130L, "E1", "Qty")));
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) RuleCaseData.figure(98130L, "E2", "Price")));
        assertTrue(out, out.contains("规则：R1的执行范围：{Account=[Price], Entity=[E1], Metric=[Amount]}。\r\n右等式为null或0，删除数据。"));
        assertTrue(out, out.contains("case=C1-方案一,") && out.contains("type=2, status=4, progress=100%,") && out.contains("log=执行成功}"));
    }

    @Test
    public void aRuleWithANumberOverMoreCellsThanAllowedFailsTheRun() throws Exception {
        // The member "Entity" is the tree root at range 50, covering E1 and E2. That is two cells,
        // over BG044's allowed size of 1, so the run is refused and no total is written.
        String out = run(98140L, "[Metric.Amount,Account.Total] = [Metric.Amount,Account.Price] * 2", "Entity",
                ",'eb_param':[{'id':1704,'number':'BG044','model':98140,'value':'1'}]");
        assertNull(RuleCaseData.figure(98140L, "E1", "Total"));
        assertTrue(out, out.contains("规则：R1右式含有实数，执行范围笛卡尔积2，超过允许大小1，执行该规则会对数据库与系统后续运维造成很大影响，请优化。"));
        // Both the rule and the case log end with status 1 and progress 0%.
        assertTrue(out, out.contains("bizrule=R1, execseq=1, status=1,") && out.contains("type=2, status=1, progress=0%,"));
    }

    @Test
    public void aChangedCellRunsTheRuleThatReadsItOnTheLeavesItWrites() throws Exception {
        // with BG025 the totals R1 changes go on to R2 (Price = Total / 5), which writes its leaf Price; R1 then reads that price
        String out = run(98150L, "[Metric.Amount,Account.Total] = [Metric.Amount,Account.Price] * [Metric.Amount,Account.Qty]'},{'id':1703,'number':'R2',"
                + "'model':98150,'bizctrlrangeid':98151,'status':'1','formulastring':'[Metric.Amount,Account.Price] = [Metric.Amount,Account.Total] / 5", "E1",
                ",'eb_param':[{'id':1705,'number':'BG025','model':98150,'value':'1'}]");
        // E1: Total 5 * 3 = 15, Price 15 / 5 = 3, Total 3 * 3 = 9; E2 is out of the range
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) RuleCaseData.figure(98150L, "E1", "Price")));
        assertEquals(0, new BigDecimal(9).compareTo((BigDecimal) RuleCaseData.figure(98150L, "E1", "Total")));
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) RuleCaseData.figure(98150L, "E2", "Price")));
        // The output must show that the changed cells were pushed on to the dependent calculation.
        assertTrue(out, out.contains("推变动单元格到依赖计算"));
    }

    @Test
    public void theChainRunsARuleAfterTheRulesThatWriteWhatItReads() throws Exception {
        // R1 writes Total; R2 (Net = Total - Tax) reads Total and what R3 (Tax = Total * 0.25) writes: R3 runs first
        String rules = "[Metric.Amount,Account.Total] = [Metric.Amount,Account.Price] * [Metric.Amount,Account.Qty]'},{'id':1703,'number':'R2',"
                + "'model':98210,'bizctrlrangeid':98211,'status':'1','formulastring':'[Metric.Amount,Account.Net] = [Metric.Amount,Account.Total] - [Metric.Amount,Account.Tax]'},"
                + "{'id':1704,'number':'R3','model':98210,'bizctrlrangeid':98211,'status':'1','formulastring':'[Metric.Amount,Account.Tax] = [Metric.Amount,Account.Total] * 0.25";
        // This first run, in model 98210, is checked only through the figures it leaves in the
        // cube.
        run(98210L, rules, "E1", ",'eb_param':[{'id':1705,'number':'BG025','model':98210,'value':'1'}]");
        // E1: Total 15, Tax 3.75, Net 11.25
        assertEquals(0, new BigDecimal("3.75").compareTo((BigDecimal) RuleCaseData.figure(98210L, "E1", "Tax")));
        // Worked: Net = 15 - 3.75 = 11.25, which holds only if R3 wrote Tax before R2 read it.
        assertEquals(0, new BigDecimal("11.25").compareTo((BigDecimal) RuleCaseData.figure(98210L, "E1", "Net")));
        // the case rebuilt (RuleCaseService) lists them in the same order: R1, R3, R2
        String out = run(98220L, rules.replace("9821", "9822"), "E1", ",'eb_param':[{'id':1705,'number':'BG025','model':98220,'value':'1'}]", "C",
                ",{'confirm':{'callBackId':'barExec','result':'Yes'}}");
        // Run in model 98220 with status C and a Yes to the confirmation, so the case is rebuilt.
        // The saved list must start with R1 (1701) and hold R3 (1704) before R2 (1703).
        assertTrue(out, out.contains("saved: eb_ruleexeccase {selectruleentity=[{rulename=1701, id=") && out.contains("}, {rulename=1704, id=")
                && out.indexOf("{rulename=1704,") < out.indexOf("{rulename=1703,"));
    }

    @Test
    public void aCaseThatARuleReleaseMarkedForUpdateAsksBeforeItRuns() throws Exception {
        // With status C the list asks for confirmation. No answer is given, so nothing runs and
        // E1's price stays 5.
        String out = run(98120L, "[Metric.Amount,Account.Price] = null", "E1", "", "C");
        assertTrue(out, out.contains("您选择的行中有待更新状态的方案，请确认是否自动更新。"));
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) RuleCaseData.figure(98120L, "E1", "Price")));
    }
}
