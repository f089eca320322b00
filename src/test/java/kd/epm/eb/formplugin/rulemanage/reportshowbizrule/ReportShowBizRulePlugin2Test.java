package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

public class ReportShowBizRulePlugin2Test {
    private static String run(String account) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ReportShowBizRulePlugin2','formId':'eb_reportshowbizrule','parentFormId':'eb_analysiscanvas',"
                + "'forms':{'eb_analysiscanvas':['kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin']},"
                + "'entries':{'bizrulemembshowentity':['bizruledim1','bizruledim2','bizruledim3']},'defaults':{'eb_reportshowbizrule':{'bizrulemembshowentity':[{}]}},"
                + "'controls':{'rulenumbertap':'kd.bos.form.control.Label','rulenametap':'kd.bos.form.control.Label','bizruledim1':'kd.bos.form.field.TextEdit',"
                + "'bizruledim2':'kd.bos.form.field.TextEdit','bizruledim3':'kd.bos.form.field.TextEdit'},"
                + "'params':{'modelId':98170,'dataSetId':98172,'allDimNum':{'Metric':'Amount','Account':'" + account + "','Entity':'E1','BudgetPeriod':'P1'}},"
                + RuleCaseData.input("") + "}");
    }

    @Test
    public void showsTheRuleThatWritesTheCell() throws Exception {
        String out = run("Total");
        assertTrue(out, out.contains("state: rulenumbertap.text = R1") && out.contains("ctlTips=tip(text, hover, top, icon): 规则注释 - 合计为单价乘数量}"));
        assertTrue(out, out.contains("fields: {bizrulemembshowentity=[{bizruledim1=Amount(null), bizruledim2=Total(null), bizruledim3=E1(null)}]}"));
        assertTrue(out, out.contains("{id=Metric.Amount,Account.Price-val, type=label, clickable=true, fc=#007fff, fs=14, name=5}")
                && out.contains("{id=Metric.Amount,Account.Qty-val, type=label, clickable=true, fc=#007fff, fs=14, name=3}"));
        assertTrue(out, out.contains("parent eb_analysiscanvas: state: showbizrulepanel.visible = true"));
    }

    @Test
    public void aCellThatNoRuleWritesShowsNoRule() throws Exception {
        String out = run("Price");
        assertTrue(out, out.contains("parent eb_analysiscanvas: tip: 暂无可匹配的规则。"));
        assertFalse(out, out.contains("rulenumbertap.text"));
    }
}
