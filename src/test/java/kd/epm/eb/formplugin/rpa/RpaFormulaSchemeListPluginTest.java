/*
 * Runs the formula scheme list plugin over three stored schemes and checks its log. Two of the
 * schemes belong to integration 94000000001 and one belongs to another integration. Modify with
 * one row selected opens the edit form, passing the scheme id and the list's model and integration
 * params, and the form's closed callback is reported as a save success. Modify with two rows
 * selected gives a tip and opens nothing.
 */
package kd.epm.eb.formplugin.rpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaFormulaSchemeListPluginTest {
    private static String run(String actions) throws Exception {
        // The list page carries the model and integration ids as params, and the plugin is
        // expected to filter the schemes by them.
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.rpa.RpaFormulaSchemeListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_rpa_inte_formula_sche','params':{'KEY_MODEL_ID':94000000000,'integrationId':94000000001},"
                + "'data':{'eb_rpa_inte_formula_sche':["
                + "{'id':94000000011,'number':'S_IN','model':{'id':94000000000},'rpainte':{'id':94000000001}},"
                + "{'id':94000000013,'number':'S_IN2','model':{'id':94000000000},'rpainte':{'id':94000000001}},"
                + "{'id':94000000012,'number':'S_OUT','model':{'id':94000000000},'rpainte':{'id':94000000099}}]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void modifyOpensTheSelectedSchemeOfTheIntegration() throws Exception {
        // The closed event with actionId modifyCallback and return data success stands for the
        // edit form finishing its save.
        String out = run("{'select':[94000000013]},{'itemClick':['toolbarap','btn_modify']},"
                + "{'closed':{'actionId':'modifyCallback','returnData':'success'}}");
        // The list must show a scheme of the page's integration, and it must hide S_OUT, which
        // belongs to integration 94000000099.
        assertTrue(out, out.contains("94000000011"));
        assertFalse(out, out.contains("94000000012"));
        assertTrue(out, out.contains("opened: eb_rpa_inte_formula_sche"));
        // The edit form receives the selected scheme id together with the list's own two params.
        assertTrue(out, out.contains("{id=94000000013, KEY_MODEL_ID=94000000000, integrationId=94000000001}"));
        assertTrue(out, out.contains("success: 保存成功。"));
    }

    @Test
    public void modifyOfTwoSchemesIsRefused() throws Exception {
        String out = run("{'select':[94000000011,94000000013]},{'itemClick':['toolbarap','btn_modify']}");
        assertTrue(out, out.contains("tip: 请选择一行记录进行修改。"));
        // The leading newline makes this match only an opened entry at the start of a log line.
        assertFalse(out, out.contains("\nopened:"));
    }
}
