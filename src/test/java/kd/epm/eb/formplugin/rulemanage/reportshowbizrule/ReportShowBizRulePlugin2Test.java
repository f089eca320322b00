package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

public class ReportShowBizRulePlugin2Test {
    /** The member panels' keys ("formult`" and the member's text in hex) of Metric.Amount,Account.Price and ...Qty. */
    private static final String PRICE = "4d65747269632e416d6f756e742c4163636f756e742e5072696365";
    private static final String QTY = "4d65747269632e416d6f756e742c4163636f756e742e517479";

    private static String run(String account) throws Exception {
        return run(account, "'Entity':'E1','BudgetPeriod':'P1'", "");
    }

    private static String run(String account, String cell, String sql) throws Exception {
        return run(account, cell, sql, "", "");
    }

    /** With another rule the ids 9817x become 9816x: another model, whose rules the process caches apart. */
    private static String run(String account, String cell, String sql, String rule, String actions) throws Exception {
        String input = RuleCaseData.input("").replace("'eb_bizruleset':[", "'eb_bizruleset':[" + rule);
        String json = "{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ReportShowBizRulePlugin2','formId':'eb_reportshowbizrule','parentFormId':'eb_analysiscanvas',"
                + "'forms':{'eb_analysiscanvas':['kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin']},"
                + "'entries':{'bizrulemembshowentity':['bizruledim1','bizruledim2','bizruledim3']},'defaults':{'eb_reportshowbizrule':{'bizrulemembshowentity':[{}]}},"
                + "'controls':{'rulenumbertap':'kd.bos.form.control.Label','rulenametap':'kd.bos.form.control.Label','bizruledim1':'kd.bos.form.field.TextEdit',"
                + "'bizruledim2':'kd.bos.form.field.TextEdit','bizruledim3':'kd.bos.form.field.TextEdit'},"
                + "'params':{'modelId':98170,'dataSetId':98172,'allDimNum':{'Metric':'Amount','Account':'" + account + "'," + cell + "}},"
                + input.substring(0, input.length() - 1) + sql + "]" + actions + "}";
        return Jobs.run(rule.isEmpty() ? json : json.replace("9817", "9816"));
    }

    @Test
    public void showsTheRuleThatWritesTheCell() throws Exception {
        String out = run("Total");
        assertTrue(out, out.contains("state: rulenumbertap.text = R1") && out.contains("ctlTips=tip(text, hover, top, icon): 规则注释 - 合计为单价乘数量}"));
        assertTrue(out, out.contains("fields: {bizrulemembshowentity=[{bizruledim1=Amount(null), bizruledim2=Total(null), bizruledim3=E1(null)}]}"));
        assertTrue(out, out.contains("{id=formult`" + PRICE + "-val, type=label, clickable=true, fc=#007fff, fs=14, name=5}")
                && out.contains("{id=formult`" + QTY + "-val, type=label, clickable=true, fc=#007fff, fs=14, name=3}"));
        assertTrue(out, out.contains("parent eb_analysiscanvas: state: showbizrulepanel.visible = true"));
    }

    /** A cell above leaves that no rule writes lists the figures below it in its own data set (98172), not another's. */
    @Test
    public void aCellAboveLeavesListsTheFiguresOfItsDataSetBelowIt() throws Exception {
        String sql = "";
        String[][] facts = {{"98172", "E1", "5"}, {"98172", "E2", "2"}, {"98173", "E1", "9"}};
        for (String[] fact : facts) {
            sql += ",'insert into t_eb_olapfact values (98170, " + fact[0] + ", \\u0027Account=Price|BudgetPeriod=P1|Entity=" + fact[1] + "|Metric=Amount\\u0027, " + fact[2] + ", null)'";
        }
        String out = run("Price", "'Entity':'Entity','BudgetPeriod':'P1'", sql);
        assertTrue(out, out.contains("opened: eb_detail_data") && out.contains("{\"value\":\"5\"") && out.contains("{\"value\":\"2\""));
        assertFalse(out, out.contains("{\"value\":\"9\""));
    }

    @Test
    public void aCellThatNoRuleWritesShowsNoRule() throws Exception {
        String out = run("Price");
        assertTrue(out, out.contains("parent eb_analysiscanvas: tip: 暂无可匹配的规则。"));
        assertFalse(out, out.contains("rulenumbertap.text"));
    }

    /** The value of a member that a rule writes (R2 writes the price) traces into that rule on the member's cell. */
    @Test
    public void tracesAMemberIntoTheRuleThatWritesIt() throws Exception {
        String out = run("Total", "'Entity':'E1','BudgetPeriod':'P1'", "", "{'id':1702,'number':'R2','model':98170,'bizctrlrangeid':98171,'status':'1',"
                + "'formulastring':'[Metric.Amount,Account.Price] = [Metric.Amount,Account.Qty] + 2'},", ",'actions':[{'click':'formult`" + PRICE + "-val'}]");
        assertTrue(out, out.contains("bizruledim2=Price(null)") && out.contains("state: rulenumbertap.text = R2"));
        assertTrue(out, out.contains("items=[{id=showpath-name_R1, type=label, clickable=true, fc=#007fff, name=R1>}, {id=showpath-name_R2,"));
    }
}
