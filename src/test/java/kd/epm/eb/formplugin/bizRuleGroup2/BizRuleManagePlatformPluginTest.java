/*
 * Drives the rule management platform form through Jobs.run, with a JSON job that names the
 * plugin, seeds records and lists the user's actions, then checks the printed output. The first
 * test builds an execution order from rule graph nodes and saves a case in that order. The second
 * runs a case named by JSON typed into a field, and reads the written figures back through
 * RuleCaseData. The third runs one job twice, first without and then with dimension view records,
 * to show that the cross-view check reflects the views present at each run.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;
import kd.epm.eb.formplugin.rulemanage.RuleTables;

public class BizRuleManagePlatformPluginTest {
    @Test
    public void ordersTheReleasedRulesByWhatTheyReadAndSavesACaseInThatOrder() throws Exception {
        // Graph node 96631 gives R2 (96622) the successor R1 (96621), because R1 reads the Price
        // that R2 writes. The first get_rule_exec_seq click comes before any business model is
        // set. Setting bussmodel lets the second click succeed, and createrulecase then builds a
        // case from that order.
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
        // The entry rows take the graph order, so R2 comes first even though its id is higher.
        assertTrue(out, out.contains("entryentity=[{rulenumber=R2, rulename=单价, ruleid=96622}, {rulenumber=R1, rulename=总额, ruleid=96621}]"));
        // The sequence field holds the rule numbers one per line, in execution order.
        assertTrue(out, out.contains("rule_exec_seq_json=R2\nR1}"));
        // The three messages follow the order of the actions: the click without a business model,
        // the successful order, and then the saved case.
        assertTrue(out, out.contains("error: 请先选择业务模型\nsuccess: 获取规则执行顺序成功\nsuccess: 生成规则执行方案成功"));
        // The saved case carries the model and business model set on the form, and each selected
        // rule row holds the rule's id.
        assertTrue(out, out.contains("name=按顺序执行规则, model=96600, bizmodel=96610,") && out.contains("selectruleentity=[{rulename=96622,")
                && out.contains("{rulename=96621,"));
    }

    @Test
    public void runsTheCaseThatTheJsonNames() throws Exception {
        // No case C9 exists for M97, so the first run only shows a tip. C1 is the case seeded
        // through RuleCaseData.input, and it runs on the second click. The JSON is set in
        // exec_rule_case_json before each click.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.BizRuleManagePlatformPlugin','formId':'eb_bizrulemanageplatform',"
                + "'controls':{'model':'kd.bos.form.field.BasedataEdit','bussmodel':'kd.bos.form.field.BasedataEdit','mulrule':'kd.bos.form.field.MulBasedataEdit'},"
                + RuleCaseData.input(RuleCaseData.range("E1", false)) + ",'actions':[{'set':['exec_rule_case_json','{\\'model\\':\\'M97\\',\\'number\\':\\'C9\\'}']},"
                + "{'itemClick':['execrulecasetoolbarap','exec_rule_case']},{'set':['exec_rule_case_json','{\\'model\\':\\'M97\\',\\'number\\':\\'C1\\'}']},"
                + "{'itemClick':['execrulecasetoolbarap','exec_rule_case']}]}");
        assertTrue(out, out.contains("tip: 查询不到体系或方案，体系编码：M97，方案编码：C9。\nsuccess: 规则执行方案C1已提交执行。"));
        // compareTo is used because it ignores scale, so a stored 15.00 still matches 15.
        assertEquals(0, new BigDecimal(15).compareTo((BigDecimal) RuleCaseData.figure("E1", "Total")));
        // The run writes no Total for E2, which lies outside the E1 range the case was built from.
        assertNull(RuleCaseData.figure("E2", "Total"));
        // The execution log names the case as number and name, and records its result.
        assertTrue(out, out.contains("case=C1-方案一,") && out.contains("log=执行成功}"));
    }

    /** Rule R1 of model 96650 reads Price of view V1 and Cost of view V2; the views are made between two checks on the same server thread. */
    @Test
    public void theCrossViewCheckSeesViewsMadeSinceAnEarlierCheck() throws Exception {
        // VIEWS is a placeholder inside the data object and is replaced before each run.
        // RuleTables.sql seeds R1 with left member K1 on Total (no view) and right members K2 on
        // Price of V1 and K3 on Cost of V2.
        String job = "{'kind':'form','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.BizRuleManagePlatformPlugin','formId':'eb_bizrulemanageplatform',"
                + "'fields':{'eb_bizrulemanageplatform':{'model':'ref:epm_model','bussmodel':'ref:eb_businessmodel'}},"
                + "'controls':{'model':'kd.bos.form.field.BasedataEdit','bussmodel':'kd.bos.form.field.BasedataEdit','mulrule':'kd.bos.form.field.MulBasedataEdit'},"
                + "'data':{'epm_model':[{'id':96650,'number':'M'}],'eb_businessmodel':[{'id':96660,'model':96650,'number':'B'}],"
                + "'epm_dimension':[{'id':96651,'model':96650,'number':'Account','membermodel':'epm_accountmembertree'}],'epm_accountmembertree':["
                + "{'id':966511,'model':96650,'dimension':96651,'number':'Total','isleaf':true,'parent':0}],'eb_dataset':[{'id':96670,'model':96650,"
                + "'businessmodel':96660,'entryentity':[{'datasetdim':{'id':96651}}]}],'eb_bizruleset':[{'id':96681,'number':'R1','model':96650,'bizctrlrange':96660}]VIEWS},"
                + RuleTables.sql(96650, "insert into t_eb_bizruleset (fid, fnumber, fmodel, fbizctrlrangeid, fstatus, fmaindimensionid, fformulastring)"
                        + " values (96681, $$R1$$, 96650, 96660, $$1$$, 96651, $$MBR:[K1]=MBR:[K2]+MBR:[K3]$$)", "delete from t_eb_bizruleformulaacc where fruleid = 96681",
                "insert into t_eb_bizruleformulaacc (fpkid, fruleid, fmemberkey, fdimenstionjsonfix, fisleft) values " + member(1, "K1", "1", "Total", "")
                        + ", " + member(2, "K2", "0", "Price", "V1") + ", " + member(3, "K3", "0", "Cost", "V2"))
                + ",'actions':[{'set':['model',96650]},{'set':['bussmodel',96660]},{'itemClick':['rulerangetoolbarap','checkcrossviewrule']}]}";
        // With no view records, V1 and V2 name no view, and the check finds no cross-view rule.
        String out = Jobs.run(job.replace("VIEWS", ""));
        assertTrue(out, out.contains("success: 所选择业务模型无跨视图的规则。"));
        // Both views now exist on the Account dimension, so R1's right side reads two different
        // views.
        out = Jobs.run(job.replace("VIEWS", ",'eb_dimensionview':[{'id':96691,'model':96650,'dimension':96651,'number':'V1'},"
                + "{'id':96692,'model':96650,'dimension':96651,'number':'V2'}]"));
        assertTrue(out, out.contains("以下规则跨视图，请修改对应规则。") && !out.contains("所选择业务模型无跨视图的规则。"));
    }

    /**
     * Builds one t_eb_bizruleformulaacc row of rule 96681 from a primary key, a member key, a
     * one-element Account dimension JSON with a view number, and the left-side flag. For example,
     * member(2, "K2", "0", "Price", "V1") gives (2, 96681, $$K2$$,
     * $$[{'dimNumber':'Account','number':'Price','viewNumber':'V1'}]$$, $$0$$). The inner quotes
     * are escaped because the row sits inside the single-quoted job string.
     */
    private static String member(int pk, String key, String left, String account, String view) {
        return "(" + pk + ", 96681, $$" + key + "$$, $$[{\\'dimNumber\\':\\'Account\\',\\'number\\':\\'" + account + "\\',\\'viewNumber\\':\\'" + view
                + "\\'}]$$, $$" + left + "$$)";
    }
}
