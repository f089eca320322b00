/*
 * Runs the formula scheme edit plugin through Jobs.run and checks its log. A number already held
 * by a scheme is refused, and so is a name already held by another scheme. A new scheme saved as
 * the default gets the model and integration from the page params, with their numbers, and the
 * scheme that was default before is written back with isdefault=0.
 */
package kd.epm.eb.formplugin.rpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaFormulaSchemeEditPluginTest {
    /**
     * This is the script head shared by the tests: the params give the model and integration ids,
     * and the single stored scheme, of that model and integration, already holds number F1.
     */
    private static final String START = "{'kind':'form','plugin':'kd.epm.eb.formplugin.rpa.RpaFormulaSchemeEditPlugin','formId':'eb_rpa_inte_formula_sche',"
            + "'params':{'KEY_MODEL_ID':95000000000,'integrationId':95000000001},'operations':{'save':'save'},"
            + "'data':{'eb_rpa_inte_formula_sche':[{'id':95000000011,'number':'F1','name':'One','isdefault':'1',"
            + "'model':{'id':95000000000},'rpainte':{'id':95000000001}}]},";

    @Test
    public void duplicateNumberIsRefused() throws Exception {
        // Setting F1 collides with stored scheme 95000000011, so no saved line may follow the
        // duplicate-number message.
        String out = Jobs.run(START + "'actions':[{'set':['number','F1']},{'operate':'save'}]}");
        assertTrue(out, out.contains("编码重复，请修改。"));
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void newDefaultSchemeIsSavedUnderModelAndIntegrationAndTakesTheDefaultOver() throws Exception {
        // The first save uses the free number F3 but reuses scheme 12's name Two, so it fails.
        // Renaming to Three and setting isdefault to 1 lets the second save go through.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rpa.RpaFormulaSchemeEditPlugin','formId':'eb_rpa_inte_formula_sche',"
                + "'params':{'KEY_MODEL_ID':97322,'integrationId':2},'operations':{'save':'save'},"
                + "'fields':{'eb_rpa_inte_formula_sche':{'model':'ref:epm_model','rpainte':'ref:eb_rpa_integration','name':'lang'}},"
                + "'data':{'epm_model':[{'id':97322,'number':'M1'}],'eb_rpa_integration':[{'id':2,'number':'I1'}],"
                + "'eb_rpa_inte_formula_sche':[{'id':11,'number':'F1','name':'One','isdefault':'1','model':{'id':97322},'rpainte':{'id':2}},"
                + "{'id':12,'number':'F2','name':'Two','isdefault':'0','model':{'id':97322},'rpainte':{'id':2}}]},"
                + "'actions':[{'set':['number','F3']},{'set':['name','Two']},{'operate':'save'},"
                + "{'set':['name','Three']},{'set':['isdefault','1']},{'operate':'save'}]}");
        // This is the refusal of the first save, caused by the repeated name.
        assertTrue(out, out.contains("名称重复，请修改。"));
        // The model and integration of the saved scheme come from the params 97322 and 2, shown
        // with their numbers M1 and I1 from the referenced records.
        assertTrue(out, out.contains("saved: eb_rpa_inte_formula_sche {name=Three, model=97322, model.number=M1, model.id=97322, rpainte=2, rpainte.number=I1,"));
        // Scheme 11, the default before, is saved again with isdefault=0, and the page returns
        // success.
        assertTrue(out, out.contains("id=11, isdefault=0}") && out.contains("returned: success"));
    }
}
