package kd.epm.eb.formplugin.ruleexec.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

/** A rule that the cube cannot calculate (its right side a text) goes to the algorithm engine; over more than five pages, to the task engine. */
public class RuleTaskExecutorTest {
    @Test
    public void aTextRuleOverSixOrganisationsRunsAsSubTasksOfTheTaskEngine() throws Exception {
        String rule = "[Metric.Amount,Account.Price] * [Metric.Amount,Account.Qty]";
        long submitted = (Long) TaskService.getInstance().getStatus().get("SubmittedTasks");
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.rulemanage.ruleexecute.task.ExecuteRuleTask','params':{'modelNumber':'M97','caseNumber':'C1'},"
                + RuleCaseData.input(RuleCaseData.range("Entity", true).replace("'10'", "'40'") + ",'eb_global_param':[{'id':1,'use_taskengine':true}]",
                "E1", "E2", "E3", "E4", "E5", "E6").replace("9817", "9819").replace(rule, "\\u0027待核\\u0027") + "}");
        assertEquals(submitted + 1, (long) (Long) TaskService.getInstance().getStatus().get("SubmittedTasks"));
        for (int i = 1; i <= 6; i++) {
            assertEquals("待核", RuleCaseData.figure(98190L, "E" + i, "Total"));
        }
        assertTrue(out, out.contains("规则为复杂规则或部分数据被锁定，传给algo引擎计算，笛卡尔积6。\r\n规则：R1执行完成。"));
        assertTrue(out, out.contains("case=C1-方案一,") && out.contains("status=4, progress=100%,") && out.contains("log=执行成功}"));
    }
}
