/*
 * Checks that saving BG024 for model 24001 stores custom_attribute_relation and deletes the
 * model's rule-graph nodes only when that value was changed. The second run strips the set action
 * and saves the form unchanged.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleParamBg024Test {
    @Test
    public void savingTheChangedRelationRebuildsTheRuleGraphs() throws Exception {
        String run = ("{'kind':'form','plugin':'kd.epm.eb.formplugin.controlParamsSetting.RuleParamBg024','formId':'eb_param_bg024',"
                + "'params':{'model':24001},'operations':{'save':'save'},'data':{'epm_model':[{'id':24001,'number':'M24'}],"
                + "'eb_businessmodel':[{'id':24002,'model':24001},{'id':24003,'model':24001}],"
                + "'eb_rulegraphnode':[{'id':24004,'bizmodel':24002,'rule':7,'successors':'8'}]},"
                + "'actions':[{'set':['custom_attribute_relation','1']},{'operate':'save'}]}");
        String out = Jobs.run(run);
        assertTrue(out, out.contains("saved: eb_param {model=24001, number=BG024, value={\"custom_attribute_relation\":\"1\"}"));
        // Node 24004 belongs to business model 24002 of the model, so it is dropped after the
        // change.
        assertTrue(out, out.contains("deleted: eb_rulegraphnode 24004"));
        // Without the set action the value stays as loaded. The save still happens, but no node is
        // deleted.
        out = Jobs.run(run.replace("{'set':['custom_attribute_relation','1']},", ""));
        assertTrue(out, out.contains("saved: eb_param") && !out.contains("deleted: eb_rulegraphnode"));
    }
}
