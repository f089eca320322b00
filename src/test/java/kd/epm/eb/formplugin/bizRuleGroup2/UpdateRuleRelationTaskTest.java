/*
 * Runs the task that rebuilds rule relations for model 97304 and checks the successors it stores.
 * A rule follows another when its formula reads an account the other writes. `run` changes only
 * R3's formula, so one test gets a chain and the other gets a loop.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class UpdateRuleRelationTaskTest {
    private static String run(String thirdFormula) throws Exception {
        return Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.UpdateRuleRelationTask','params':{'modelId':97304},"
                + "'data':{'eb_businessmodel':[{'id':70,'model':97304}],'eb_bizruleset':["
                + "{'id':701,'number':'R1','bizctrlrangeid':70,'status':'1','formulastring':'[Account.Price] = [Account.Cost] * 2'},"
                + "{'id':702,'number':'R2','bizctrlrangeid':70,'status':'1','formulastring':'[Account.Total] = [Account.Price] * [Account.Qty]'},"
                + "{'id':703,'number':'R3','bizctrlrangeid':70,'status':'1','formulastring':'" + thirdFormula + "'}]}}");
    }

    @Test
    public void storesWhichRulesReadWhatEachWrites() throws Exception {
        // R1 writes Price, which R2 reads. R2 writes Total, which R3 reads. Nothing reads R3's
        // Rate.
        String out = run("[Account.Rate] = [Account.Total] / 2");
        assertTrue(out, out.contains("data: {status=true}"));
        assertTrue(out, Jobs.shown(out).contains("rule=701, number=R1, successors=702,"));
        assertTrue(out, Jobs.shown(out).contains("rule=702, number=R2, successors=703,"));
        assertTrue(out, Jobs.shown(out).contains("rule=703, number=R3, successors=,"));
    }

    @Test
    public void rulesThatReadEachOtherAreRefused() throws Exception {
        // R3 now writes Cost, which R1 reads, closing the loop R1 → R2 → R3 → R1. The task reports
        // a cyclic-dependency error and never logs completion.
        String out = run("[Account.Cost] = [Account.Total]");
        assertTrue(out, out.contains("error: 规则之间存在循环依赖。") && !out.contains("task done:"));
    }
}
