/*
 * Drives the business-rule management platform form through `Jobs.run` and checks the text log it
 * returns. `Jobs.run` takes a single-quoted JSON spec of fields, controls, seed data and user
 * actions, replays the actions against the plugin, and returns a log of grids, messages and saved
 * records. The first test seeds two rules with status '1' in business model 96610 and checks the
 * execution order the form derives from them, then saves a case in that order. The second test
 * names a rule case through a JSON field and checks that only a case the data holds is run.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

public class BizRuleManagePlatformPluginTest {
    @Test
    public void ordersTheReleasedRulesByWhatTheyReadAndSavesACaseInThatOrder() throws Exception {
        // `get_rule_exec_seq` is clicked twice: once with only the model set, which yields an
        // error, and again after the business model is set. The graph node for rule 96622 lists
        // 96621 as its successor, and R1's formula reads Account.Price, which R2 writes.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.BizRuleManagePlatformPlugin','formId':'eb_bizrulemanageplatform',"
                + "'fields':{'eb_bizrulemanageplatform':{'model':'ref:epm_model','bussmodel':'ref:eb_businessmodel','mulrule':'refs:eb_bizruleset'}},"
                + "'entries':{'entryentity':['rulenumber','rulename','ruleid']},'controls':{'model':'kd.bos.form.field.BasedataEdit',"
                + "'bussmodel':'kd.bos.form.field.BasedataEdit','mulrule':'kd.bos.form.field.MulBasedataEdit'},"
                + "'data':{'epm_model':[{'id':96600,'number':'M'}],'eb_businessmodel':[{'id':96610,'model':96600,'number':'B'}],'eb_bizruleset':["
                + "{'id':96621,'number':'R1','name':'总额','model':96600,'bizctrlrangeid':96610,'status':'1','formulastring':'[Account.Total] = [Account.Price] * [Account.Qty]'},"
                + "{'id':96622,'number':'R2','name':'单价','model':96600,'bizctrlrangeid':96610,'status':'1','formulastring':'[Account.Price] = [Account.Cost] * 2'}],"
                + "'eb_rulegraphnode':[{'id':96631,'bizmodel':96610,'rule':96622,'successors':'96621'},{'id':96632,'bizmodel':96610,'rule':96621}]},"
                + "'actions':[{'set':['model',96600]},{'itemClick':['ruleexecseqtoolbarap','get_rule_exec_seq']},{'set':['bussmodel',96610]},"
                + "{'itemClick':['ruleexecseqtoolbarap','get_rule_exec_seq']},{'itemClick':['rulerangetoolbarap','createrulecase']}]}");
        // R2 comes before R1 in the entry grid, following the successor edge from 96622 to 96621.
        assertTrue(out, out.contains("entryentity=[{rulenumber=R2, rulename=单价, ruleid=96622}, {rulenumber=R1, rulename=总额, ruleid=96621}]"));
        // The order field holds the rule numbers one per line.
        assertTrue(out, out.contains("rule_exec_seq_json=R2\nR1}"));
        // Messages appear in action order: the "choose a business model first" error, then success
        // for the order, then success for the case.
        assertTrue(out, out.contains("error: 请先选择业务模型\nsuccess: 获取规则执行顺序成功\nsuccess: 生成规则执行方案成功"));
        // The saved case carries the model and business model ids, and its rule entries hold rule
        // ids in the `rulename` field rather than names.
        assertTrue(out, out.contains("name=按顺序执行规则, model=96600, bizmodel=96610,") && out.contains("selectruleentity=[{rulename=96622,")
                && out.contains("{rulename=96621,"));
    }

    @Test
    public void runsTheCaseThatTheJsonNames() throws Exception {
        // The first action names case C9 under model M97 and the second names C1. Only C1 exists
        // in the data built by `RuleCaseData`.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.BizRuleManagePlatformPlugin','formId':'eb_bizrulemanageplatform',"
                + "'controls':{'model':'kd.bos.form.field.BasedataEdit','bussmodel':'kd.bos.form.field.BasedataEdit','mulrule':'kd.bos.form.field.MulBasedataEdit'},"
                + RuleCaseData.input(RuleCaseData.range("E1", false)) + ",'actions':[{'set':['exec_rule_case_json','{\\'model\\':\\'M97\\',\\'number\\':\\'C9\\'}']},"
                + "{'itemClick':['execrulecasetoolbarap','exec_rule_case']},{'set':['exec_rule_case_json','{\\'model\\':\\'M97\\',\\'number\\':\\'C1\\'}']},"
                + "{'itemClick':['execrulecasetoolbarap','exec_rule_case']}]}");
        // For the unknown case, a tip names both the model code and the case code, and the run
        // still goes on to submit C1.
        assertTrue(out, out.contains("tip: 查询不到体系或方案，体系编码：M97，方案编码：C9。\nsuccess: 规则执行方案C1已提交执行。"));
        // `compareTo` is used rather than `equals` so that a stored scale such as 15.00 still
        // matches 15.
        assertEquals(0, new BigDecimal(15).compareTo((BigDecimal) RuleCaseData.figure("E1", "Total")));
        // No Total is written for E2, so running the case touched only E1.
        assertNull(RuleCaseData.figure("E2", "Total"));
        // The run record names case C1 and ends with a success log.
        assertTrue(out, out.contains("case=C1-方案一,") && out.contains("log=执行成功}"));
    }
}
