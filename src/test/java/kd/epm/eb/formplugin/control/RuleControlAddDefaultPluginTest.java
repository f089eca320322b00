/*
 * Runs the default-rule form of model 18001, opened from the rule control list, through three
 * scripted saves. An edit of rule 18011 with coefficient 1.2 is reported to the parent list as a
 * success. The same edit with coefficient 12 is refused with a tip. A new rule made in the add
 * page state keeps its typed tolerance once its confirm is answered Yes.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleControlAddDefaultPluginTest {
    /**
     * RUN is an open script prefix, and each run appends its actions and the closing brace. The
     * edit page state loads pkid 18011, the model's rule with periodclassify 2, while rule 18012
     * sits beside it in the data.
     */
    private static final String RUN = "{'kind':'operation','parentFormId':'eb_rulecontrollist','plugin':'kd.epm.eb.formplugin.control.RuleControlAddDefaultPlugin',"
            + "'formId':'eb_rulecontroldefault','params':{'model':18001,'pageState':'edit','pkid':18011},"
            + "'controls':{'controltype':'kd.bos.form.field.ComboEdit'},"
            + "'fields':{'eb_rulecontroldefault':{'effectivedate':'date','invaliddate':'date','coefficient':'decimal','controlallowance':'decimal','isbeyond':'bool','status':'bool','isfreetype':'bool'}},"
            + "'data':{'epm_model':[{'id':18001,'number':'M18','reporttype':'7'}],"
            + "'eb_bgcontrolrulemain':[{'id':18011,'model':18001,'periodclassify':'2','controltype':'3','coefficient':1,'isbeyond':false,"
            + "'isfreetype':false,'status':true,'controlallowance':0,'effectivedate':'2026-01-01'},"
            + "{'id':18012,'model':18001,'periodclassify':'1','controltype':'1','coefficient':1,'isbeyond':true,'status':true}]},";

    @Test
    public void editsTheDefaultRuleOfTheModel() throws Exception {
        String out = Jobs.run(RUN + "'actions':[{'set':['coefficient',1.2]},{'set':['controltype','5']},{'click':'barsave'}]}");
        assertTrue(out, out.contains("controltype.items = [2 季度控制, 3 年度控制, 5 季度累计控制, 6 半年度控制]"));
        assertTrue(out, out.contains("parent eb_rulecontrollist: success: 保存成功"));
        assertTrue(out, out.contains("saved: eb_bgcontrolrulemain {controlallowance=0, isbeyond=false, controltype=5, coefficient=1.2, model=18001"));
        // This is the same edit script with coefficient 12; the output must hold the coefficient
        // tip and no saved line at all.
        out = Jobs.run(RUN + "'actions':[{'set':['coefficient',12]},{'click':'barsave'}]}");
        assertTrue(out, out.contains("tip: 请按要求填写“柔性系数”。") && !out.contains("saved:"));
        // a new rule that allows no overspending keeps the tolerance typed in
        out = Jobs.run(RUN.replace("'pageState':'edit','pkid':18011", "'pageState':'add'") + "'actions':[{'set':['status',true]},{'set':['isbeyond',false]},"
                + "{'set':['coefficient',1]},{'set':['controlallowance',100]},{'click':'barsave'},{'confirm':{'callBackId':'saveWithControlAllowabce','result':'Yes'}}]}");
        // Only the saved eb_bgcontrolrulemain record that also carries isdefault=1 is inspected,
        // as the arguments to Jobs.record select it.
        assertTrue(out, Jobs.record(out, "saved: eb_bgcontrolrulemain", "isdefault=1").contains("controlallowance=100"));
    }
}
