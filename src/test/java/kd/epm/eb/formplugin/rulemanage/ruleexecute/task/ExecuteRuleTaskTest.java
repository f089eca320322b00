/*
 * Runs ExecuteRuleTask for case C1 of model M97 through Jobs.run and checks the E1 figure and the
 * execution log. The schedule flag goes to RuleCaseData.range for E1. With true, the case runs
 * over E1 only and ends with status 4 at 100%. With false, the task stops with an error naming C1
 * and never reports done.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

public class ExecuteRuleTaskTest {
    private static String run(boolean schedule) throws Exception {
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.rulemanage.ruleexecute.task.ExecuteRuleTask',"
                + "'params':{'modelNumber':'M97','caseNumber':'C1'}," + RuleCaseData.input(RuleCaseData.range("E1", schedule)) + "}");
    }

    @Test
    public void runsTheCaseOverItsScheduledRange() throws Exception {
        String out = run(true);
        // compareTo ignores BigDecimal scale, so 15 and 15.00 both pass.
        assertEquals(0, new BigDecimal(15).compareTo((BigDecimal) RuleCaseData.figure("E1", "Total")));
        assertNull(RuleCaseData.figure("E2", "Total"));
        assertTrue(out, out.contains("bizrule=R1, execseq=1, status=4, detaillog=") && out.contains("规则：R1的执行范围：{Account=[Total], Entity=[E1], Metric=[Amount]}。"));
        assertTrue(out, out.contains("case=C1-方案一,") && out.contains("status=4, progress=100%, order=1, executor=1, id=") && out.contains("log=执行成功}"));
    }

    @Test
    public void aCaseWithoutAScheduledRangeDoesNotRun() throws Exception {
        String out = run(false);
        assertTrue(out, out.contains("error: C1方案编码找不到可用于定时执行的执行范围，请到规则执行方案列表执行范围中设置。") && !out.contains("task done:"));
        // The refused run writes nothing for E1.
        assertNull(RuleCaseData.figure("E1", "Total"));
    }
}
