/*
 * Runs RuleGraphCheckTask for a model number and counts the warnings it sends. In business model
 * 70, R1 writes Price and R2 reads it, yet no graph node is stored for 70. In 71, the stored node
 * for S1 without successors matches its single rule. User 9 is the only user in the model's
 * permission entry and is the expected recipient.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleGraphCheckTaskTest {
    private static String run(String modelNumber) throws Exception {
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.rulemanage.ruleexecute.task.RuleGraphCheckTask',"
                + "'params':{'modelNumber':'" + modelNumber + "'},'data':{'epm_model':[{'id':97009,'number':'M7','shownumber':'M7'}],"
                + "'eb_businessmodel':[{'id':70,'model':97009},{'id':71,'model':97009}],'eb_bizruleset':["
                + "{'id':701,'number':'R1','bizctrlrangeid':70,'status':'1','formulastring':'[Account.Price] = [Account.Cost] * 2'},"
                + "{'id':702,'number':'R2','bizctrlrangeid':70,'status':'1','formulastring':'[Account.Total] = [Account.Price] * 3'},"
                + "{'id':711,'number':'S1','bizctrlrangeid':71,'status':'1','formulastring':'[Account.Price] = 1'}],"
                + "'eb_rulegraphnode':[{'id':1,'bizmodel':71,'rule':711,'number':'S1','successors':''}],"
                + "'epm_modelperm':[{'id':5,'model':97009,'modelpermentry':[{'etype':'user','eusers':9}]}]}}");
    }

    @Test
    public void warnsTheManagersOfABusinessModelWhoseStoredGraphDiffers() throws Exception {
        String out = run("M7");
        // business model 70 stores no edge R1 -> R2: one warning; 71 is as stored
        assertEquals(out, 1, out.split("sent: ", -1).length - 1);
        assertTrue(out, out.contains("sent: message 规则图检测告警: 体系：M7，规则图出现问题，请升级规则依赖或联系管理员。 from 1 to [9]"));
    }

    @Test
    public void anUnknownModelNumberIsRefused() throws Exception {
        // M8 is absent from epm_model, so the task fails before any check.
        String out = run("M8");
        assertTrue(out, out.contains("error: 体系编码M8不存在。") && !out.contains("task done:"));
    }
}
