package kd.epm.eb.formplugin.erp.scheme.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ErpTestRangeMemberReplaceFormPluginTest {
    private static String run(String sets) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.test.ErpTestRangeMemberReplaceFormPlugin',"
                + "'formId':'eb_erp_testrangereplace',"
                + "'data':{'epm_model':[{'id':9020000009301,'number':'M9301','name':'M','reporttype':'7'}],"
                + "'epm_dimension':[{'id':9020000009302,'model':9020000009301,'number':'Entity','name':'Org','dseq':1,"
                + "'membermodel':'epm_entitymembertree'}],"
                + "'eb_dimensionview':[{'id':9020000009303,'model':9020000009301,'dimension':9020000009302,'name':'V1','number':'V1'}]},"
                + "'actions':[" + sets + "{'itemClick':['advcontoolbarap','bizdataselectmem']}]}");
    }

    @Test
    public void opensTheRangeSelectorForTheChosenDimensionAndView() throws Exception {
        String out = run("{'set':['model',{'id':9020000009301}]},{'set':['dimension',{'id':9020000009302,'number':'Entity'}]},{'set':['view',{'id':9020000009303}]},");
        assertTrue(out, out.contains("\nopened: "));
        assertFalse(out, out.contains("tip:"));
    }

    @Test
    public void asksForTheDimensionThenTheViewBeforeOpening() throws Exception {
        String out = run("");
        assertTrue(out, out.contains("tip: 请先选择体系维度。"));
        out = run("{'set':['model',{'id':9020000009301}]},{'set':['dimension',{'id':9020000009302,'number':'Entity'}]},");
        assertTrue(out, out.contains("tip: 请先选择维度视图。"));
        assertFalse(out, out.contains("\nopened: "));
    }
}
