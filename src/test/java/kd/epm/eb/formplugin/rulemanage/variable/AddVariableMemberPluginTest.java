package kd.epm.eb.formplugin.rulemanage.variable;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AddVariableMemberPluginTest {
    @Test
    public void savesAPeriodVariableUnderItsPrefixedNumberOnceItsNumberIsFree() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.variable.AddVariableMemberPlugin','formId':'eb_periodvariable',"
                + "'parentFormId':'bos_list','params':{'dimension':101,'model':96300,'grouptype':'1'},"
                + "'fields':{'eb_periodvariable':{'dimension':'ref:epm_dimension','model':'ref:epm_model','offset':'decimal'}},"
                + "'controls':{'offset':'kd.bos.form.field.DecimalEdit'},'operations':{'save':'save'},"
                + "'data':{'epm_model':[{'id':96300,'number':'M100'}],'epm_dimension':[{'id':101,'model':96300,'number':'BudgetPeriod','name':'预算期间'}],"
                + "'eb_periodvariable':[{'id':105,'model':96300,'number':'@Q2','name':'上季'}]},"
                + "'actions':[{'set':['number','Q-1']},{'set':['name','本季']},{'operate':'save'},{'set':['number','Q2']},{'operate':'save'},"
                + "{'set':['number','Q1']},{'set':['offset',-1]},{'operate':'save'}]}");
        assertTrue(out, out.contains("error: 编码或名称中不允许包含“-”，请重新输入。\noperation cancelled: save\nerror: 编码已存在。\noperation cancelled: save\noperation: save"));
        assertTrue(out, out.contains("state: offset.mustInput = true"));
        assertTrue(out, out.contains("model=96300, model.number=M100, model.id=96300, grouptype=1, number=@Q1, name=本季, offset=-1,"));
        assertTrue(out, out.contains("offsettype=SELF_ADAPTION, defineperiod=0,"));
    }
}
