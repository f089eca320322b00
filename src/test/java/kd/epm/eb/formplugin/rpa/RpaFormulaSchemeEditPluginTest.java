package kd.epm.eb.formplugin.rpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaFormulaSchemeEditPluginTest {
    private static final String START = "{'kind':'form','plugin':'kd.epm.eb.formplugin.rpa.RpaFormulaSchemeEditPlugin','formId':'eb_rpa_inte_formula_sche',"
            + "'params':{'KEY_MODEL_ID':95000000000,'integrationId':95000000001},'operations':{'save':'save'},"
            + "'data':{'eb_rpa_inte_formula_sche':[{'id':95000000011,'number':'F1','name':'One','isdefault':'1',"
            + "'model':{'id':95000000000},'rpainte':{'id':95000000001}}]},";

    @Test
    public void duplicateNumberIsRefused() throws Exception {
        String out = Jobs.run(START + "'actions':[{'set':['number','F1']},{'operate':'save'}]}");
        assertTrue(out, out.contains("编码重复，请修改。"));
        assertFalse(out, out.contains("saved:"));
    }
}
