/*
 * Opens the OLAP execution setting for two rules from the rule list, ticks its box and presses OK.
 * Each rule's definedconfig JSON then gets algoExecOlapRule true and keeps its other keys. R1
 * keeps its shrekRealNumCalc true; R2, stored without a config, gets null for the other keys. The
 * page returns SUCCESS and closes.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AlgoExecOlapRulePluginTest {
    @Test
    public void okSetsOlapFirstOnEachRule() throws Exception {
        // The rule ids come as a JSON array text, ids beyond an int.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.AlgoExecOlapRulePlugin','formId':'eb_algoexecolaprule',"
                + "'parentFormId':'eb_bizrulelist','params':{'ruleIds':'[94200000001,94200000002]','bizModelId':94200000009},"
                + "'fields':{'eb_algoexecolaprule':{'algoexecolaprule':'bool'}},"
                + "'data':{'eb_bizruleset':[{'id':94200000001,'number':'R1','definedconfig':'{\\'shrekRealNumCalc\\':true}'},{'id':94200000002,'number':'R2'}]},"
                + "'actions':[{'set':['algoexecolaprule',true]},{'click':'btnok'}]}");
        assertTrue(out, out.contains("id=94200000001, definedconfig={\"shrekPageTypeConfig\":null,\"shrekRealNumCalc\":true,\"algoExecOlapRule\":true}"));
        assertTrue(out, out.contains("id=94200000002, definedconfig={\"shrekPageTypeConfig\":null,\"shrekRealNumCalc\":null,\"algoExecOlapRule\":true}"));
        assertTrue(out, out.contains("returned: SUCCESS\nclosed"));
    }
}
