/*
 * Checks that OK on the real-number dialog sets `shrekRealNumCalc` to true in the `definedconfig`
 * of each rule id in `ruleIds`, while keeping the rule's other keys. The dialog then returns
 * SUCCESS and closes.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ShrekRealNumCalcPluginTest {
    @Test
    public void okSetsRealNumberSolvingOnEachRule() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.ShrekRealNumCalcPlugin','formId':'eb_shrekrealnumcalc',"
                + "'parentFormId':'eb_bizrulelist','params':{'ruleIds':'[94100000001,94100000002]','bizModelId':94100000009},"
                + "'fields':{'eb_shrekrealnumcalc':{'shrek_realnumcalc':'bool'}},"
                + "'data':{'eb_bizruleset':[{'id':94100000001,'number':'R1','definedconfig':'{\\'algoExecOlapRule\\':true}'},{'id':94100000002,'number':'R2'}]},"
                + "'actions':[{'set':['shrek_realnumcalc',true]},{'click':'btnok'}]}");
        // R1 keeps `algoExecOlapRule` true. Its config had no page-type entry, so that key is
        // written as null.
        assertTrue(out, out.contains("id=94100000001, definedconfig={\"shrekPageTypeConfig\":null,\"shrekRealNumCalc\":true,\"algoExecOlapRule\":true}"));
        // R2 had no config, so `algoExecOlapRule` is written as false alongside the new flag.
        assertTrue(out, out.contains("id=94100000002, definedconfig={\"shrekPageTypeConfig\":null,\"shrekRealNumCalc\":true,\"algoExecOlapRule\":false}"));
        assertTrue(out, out.contains("returned: SUCCESS\nclosed"));
    }
}
