/*
 * Saves a period variable through AddVariableMemberPlugin behind the gate for eb_periodvariable,
 * using two scripted saves. The first save uses Q2, which collides with the stored @Q2 and is
 * cancelled. The second uses Q1 and is kept.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AddVariableMemberPluginTest {
    /** Behind the licence gate: a period variable whose number exists is refused; with a new number it is saved with the "@" and its offset. */
    @Test
    public void aPeriodVariableIsSavedWithItsPrefixedNumber() throws Exception {
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.variable.AddVariableMemberPlugin','formId':'eb_periodvariable',"
                + "'parentFormId':'bos_list','params':{'dimension':101,'model':96300,'grouptype':'1'},'controls':{'offset':'kd.bos.form.field.DecimalEdit'},"
                + "'fields':{'eb_periodvariable':{'dimension':'ref:epm_dimension','model':'ref:epm_model','offset':'decimal'}},"
                + "'data':{'epm_model':[{'id':96300,'number':'M100'}],'epm_dimension':[{'id':101,'model':96300,'number':'BudgetPeriod','name':'预算期间'}],"
                + "'eb_periodvariable':[{'id':105,'model':96300,'number':'@Q2','name':'上季'}]},"
                + "'actions':[{'set':['number','Q2']},{'set':['name','本季']},{'set':['offset','-1']},{'operate':'save'},{'set':['number','Q1']},{'operate':'save'}]}",
                "eb_periodvariable");
        // Q2 as typed is refused although the stored number is @Q2, so the check is made against
        // the prefixed number.
        assertTrue(out, out.contains("error: 编码已存在。\noperation cancelled: save\n"));
        // The offset field is made mandatory on this form.
        assertTrue(out, out.contains("state: offset.mustInput = true"));
        String saved = Jobs.record(out, "saved: eb_periodvariable ", "@Q1");
        // No action sets offsettype or defineperiod, so these values come from the plugin or the
        // form defaults.
        assertTrue(out, saved.contains("number=@Q1, name=本季, offset=-1") && saved.contains("offsettype=SELF_ADAPTION, defineperiod=0"));
    }
}
