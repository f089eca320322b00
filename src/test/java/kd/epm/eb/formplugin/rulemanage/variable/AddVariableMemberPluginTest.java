package kd.epm.eb.formplugin.rulemanage.variable;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AddVariableMemberPluginTest {
    /** The period variable form is licensed (app eb): with no licence on this host it does not open. */
    @Test
    public void theVariableFormStopsAtTheLicenceGate() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.variable.AddVariableMemberPlugin','formId':'eb_periodvariable',"
                + "'parentFormId':'bos_list','params':{'dimension':101,'model':96300,'grouptype':'1'},"
                + "'fields':{'eb_periodvariable':{'dimension':'ref:epm_dimension','model':'ref:epm_model','offset':'decimal'}},"
                + "'data':{'epm_model':[{'id':96300,'number':'M100'}],'epm_dimension':[{'id':101,'model':96300,'number':'BudgetPeriod','name':'预算期间'}],"
                + "'eb_periodvariable':[{'id':105,'model':96300,'number':'@Q2','name':'上季'}]},"
                + "'actions':[{'set':['number','Q1']},{'operate':'save'}]}");
        assertTrue(out, out.contains("open cancelled: eb_periodvariable\nmessage: No licence is available on this host.\n"));
        assertTrue(out, !out.contains("saved:"));
    }
}
