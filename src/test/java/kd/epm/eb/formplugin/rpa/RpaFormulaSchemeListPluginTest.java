package kd.epm.eb.formplugin.rpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaFormulaSchemeListPluginTest {
    @Test
    public void listsOnlyTheIntegrationsSchemes() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.rpa.RpaFormulaSchemeListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_rpa_inte_formula_sche','params':{'KEY_MODEL_ID':94000000000,'integrationId':94000000001},"
                + "'data':{'eb_rpa_inte_formula_sche':["
                + "{'id':94000000011,'number':'S_IN','model':{'id':94000000000},'rpainte':{'id':94000000001}},"
                + "{'id':94000000012,'number':'S_OUT','model':{'id':94000000000},'rpainte':{'id':94000000099}}]},"
                + "'actions':[]}");
        assertTrue(out, out.contains("94000000011"));
        assertFalse(out, out.contains("94000000012"));
    }
}
