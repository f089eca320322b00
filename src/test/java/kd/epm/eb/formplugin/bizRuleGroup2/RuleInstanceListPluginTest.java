package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleInstanceListPluginTest {
    @Test
    public void listsNewestFirstAndOpensTheErrorLog() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.RuleInstanceListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_rule_instance_log',"
                + "'data':{'eb_rule_instance_log':[{'id':91000000001,'number':'I1'},{'id':91000000002,'number':'I2'}]},"
                + "'actions':[{'itemClick':['toolbarap','relation_graph']},{'itemClick':['toolbarap','errorlog']}]}");
        assertTrue(out, out.indexOf("id=91000000002") < out.indexOf("id=91000000001"));
        assertTrue(out, out.contains("请选择一条规则执行实例。"));
        assertTrue(out, out.contains("list of eb_rule_error_log"));
    }
}
