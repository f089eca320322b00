/*
 * Checks that RulePreReloadTask, run as a broadcast task, loads the rules of each business model
 * of the listed models into RuleCacheService's local cache. The comma-separated list names M961,
 * an unknown M96X and M962. M963 exists but is left out. Each business model has one enabled rule.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.launcher.DataStore;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

public class RulePreReloadTaskTest {
    @Test
    public void broadcastLoadsTheRulesOfEachBusinessModelOfTheNamedModels() throws Exception {
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.rulemanage.ruleexecute.task.RulePreReloadTask','broadcast':true,"
                + "'params':{'modelNumber':'M961,M96X,M962'},'data':{'epm_model':[{'id':96100000001,'number':'M961','shownumber':'M961'},"
                + "{'id':96100000002,'number':'M962','shownumber':'M962'},{'id':96100000003,'number':'M963','shownumber':'M963'}],"
                + "'eb_businessmodel':[{'id':96100000011,'model':96100000001},{'id':96100000012,'model':96100000002},{'id':96100000013,'model':96100000003}],"
                + "'eb_bizruleset':[{'id':96100000021,'number':'R1','status':'1','bizctrlrangeid':96100000011},"
                + "{'id':96100000022,'number':'R2','status':'1','bizctrlrangeid':96100000012},{'id':96100000023,'number':'R3','status':'1','bizctrlrangeid':96100000013}]}}");
        assertTrue(out, out.contains("task done: kd.epm.eb.formplugin.rulemanage.ruleexecute.task.RulePreReloadTask"));
        // the store emptied, only the rules loaded by the task remain in the cache; M96X is no model and M963 was not named
        DataStore.clear();
        assertEquals(1, RuleCacheService.getInstance().listRuleFromLocalCache(96100000011L).getRuleDtoList().size());
        assertEquals(1, RuleCacheService.getInstance().listRuleFromLocalCache(96100000012L).getRuleDtoList().size());
        // Business model 96100000013 belongs to the unlisted M963, so its list is empty.
        assertEquals(0, RuleCacheService.getInstance().listRuleFromLocalCache(96100000013L).getRuleDtoList().size());
    }
}
