/*
 * Drives ReportRuleCaseExecPlugin on the rule case log list of model 98170 through Jobs.run,
 * clicking the continue button on chosen log rows, then reads the cube back through
 * RuleCaseData.figure and checks the text the run returns. Both tests share one job description
 * built by run. It holds two log records, 1710 and 1711, of case C1 with status 4, and an
 * execution range of C1 limited to E2.
 */
package kd.epm.eb.formplugin.ruleexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportRuleCaseExecPluginTest {
    /**
     * Keeps the case's update status 'A' as RuleCaseData writes it, and adds no action after the
     * click.
     */
    private static String run(String selected) throws Exception {
        return run(selected, "'updatestatus':'A'", "");
    }

    /**
     * The update status is swapped by a text replace on the RuleCaseData input, so updateStatus
     * must be a whole "'updatestatus':'X'" entry. A non-empty confirm must begin with a comma,
     * since it is appended right after the click inside the actions array.
     */
    private static String run(String selected, String updateStatus, String confirm) throws Exception {
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.ruleexec.ReportRuleCaseExecPlugin','formId':'eb_ruleexeccaselist','appId':'eb','billFormId':'eb_ruleexeccaselog',"
                + "'params':{'modelId':98170}," + RuleCaseData.input(RuleCaseData.range("E2", false)
                + ",'eb_ruleexeccaselog':[{'id':1710,'case':'C1-方案一','model':98170,'status':'4'},{'id':1711,'case':'C1-方案一','model':98170,'status':'4'}]")
                .replace("'updatestatus':'A'", updateStatus)
                + ",'selected':[" + selected + "],'actions':[{'itemClick':['toolbarap','btn_continue']}" + confirm + "]}");
    }

    @Test
    public void continuesTheCaseOfTheChosenRunOverItsDefaultRange() throws Exception {
        // Worked: the range limits Entity to E2, where price 2 times quantity 4 gives Total 8; E1
        // (5 and 3) gets no total.
        String out = run("1710");
        assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) RuleCaseData.figure("E2", "Total")));
        assertNull(RuleCaseData.figure("E1", "Total"));
        assertTrue(out, out.contains("规则：R1的执行范围：{Account=[Total], Entity=[E2], Metric=[Amount]}。"));
        assertTrue(out, out.matches("(?s).*rows: \\[.*case=C1-方案一, .*type=2, status=4, progress=100%, .*log=执行成功}].*"));
        // a case waiting for its update is continued once the user agrees to update it
        out = run("1710", "'updatestatus':'C'", ",{'confirm':{'callBackId':'barExec','result':'Yes'}}");
        assertTrue(out, out.contains("您选择的行中有待更新状态的方案，请确认是否自动更新。"));
        assertTrue(out, out.matches("(?s).*rows: \\[.*case=C1-方案一, .*type=2, status=4, progress=100%, .*log=执行成功}].*"));
    }

    @Test
    public void continuesOnlyOneRun() throws Exception {
        // Each run's sql deletes and refills model 98170's facts, so the E2 total the other test
        // writes does not carry over to this assertion.
        String out = run("1710,1711");
        assertTrue(out, out.contains("请选择一条记录。"));
        assertNull(RuleCaseData.figure("E2", "Total"));
    }
}
