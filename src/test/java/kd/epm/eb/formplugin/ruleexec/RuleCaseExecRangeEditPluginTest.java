package kd.epm.eb.formplugin.ruleexec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleCaseExecRangeEditPluginTest {
    @Test
    public void saveCopiesParamsAndReturnsToParent() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.ruleexec.RuleCaseExecRangeEditPlugin','formId':'eb_rulecaseexecrange',"
                + "'params':{'ruleexeccaseids':'[93000000001]','modelid':93000000000,'bizmodelid':93000000002,'execRange':'R1'},"
                + "'operations':{'save':'save'},'actions':[{'set':['number','N1']},{'operate':'save'}]}");
        assertTrue(out, out.contains("saved:"));
        assertFalse(out, out.contains("error:"));
        assertTrue(out, out.contains("execrange=R1"));
        assertTrue(out, out.contains("saveExecRangeSuccess"));
    }

    @Test
    public void numberTakenByARangeOfTheSameCasesIsRefused() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.ruleexec.RuleCaseExecRangeEditPlugin','formId':'eb_rulecaseexecrange',"
                + "'params':{'ruleexeccaseids':'[93100000001]','modelid':93100000000,'bizmodelid':93100000002,'execRange':'R2'},"
                + "'data':{'eb_rulecaseexecrange':[{'id':93100000011,'number':'N1','ruleexeccaseids':[{'fbasedataid_id':93100000001}]}]},"
                + "'operations':{'save':'save'},'actions':[{'set':['number','N1']},{'operate':'save'}]}");
        assertTrue(out, out.contains("error: 编码已存在。"));
        assertFalse(out, out.contains("saved:"));
        assertFalse(out, out.contains("saveExecRangeSuccess"));
    }
}
