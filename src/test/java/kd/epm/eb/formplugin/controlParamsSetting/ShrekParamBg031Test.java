/*
 * Runs the BG031 form with t_eb_structofent holding levels 2 and 3 for model 31001, sets
 * storelevel to 2 and saves. RUN ends with a trailing comma, so each test appends its own params
 * and the closing brace.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ShrekParamBg031Test {
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.controlParamsSetting.ShrekParamBg031','formId':'eb_param_bg031',"
            + "'controls':{'storelevel':'kd.bos.form.field.ComboEdit'},'operations':{'save':'save'},'data':{'epm_model':[{'id':31001,'number':'M31'}]},"
            + "'sql':['create table if not exists t_eb_structofent (fmodelid bigint, flevel int)','insert into t_eb_structofent values (31001, 2)',"
            + "'insert into t_eb_structofent values (31001, 3)'],'actions':[{'set':['storelevel','2']},{'operate':'save'}],";

    @Test
    public void offersTheLevelsAboveTheDeepestAndSaves() throws Exception {
        String out = Jobs.run(RUN + "'params':{'model':31001}}");
        // The deepest stored level is 3, so only levels 1 and 2 are offered.
        assertTrue(out, out.contains("storelevel.items = [1 1级, 2 2级]"));
        assertTrue(out, out.contains("saved: eb_param {model=31001, number=BG031, value={\"storelevel\":\"2\"}"));
    }

    @Test
    public void refusesToSaveForAModelThatIsNotThere() throws Exception {
        // Model 31002 has no epm_model record, so the form asks for a model and nothing is saved.
        String out = Jobs.run(RUN + "'params':{'model':31002}}");
        assertTrue(out, out.contains("请先选择体系。"));
        assertFalse(out, out.contains("saved:"));
    }
}
