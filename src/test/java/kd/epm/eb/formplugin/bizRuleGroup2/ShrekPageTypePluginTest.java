/*
 * Checks that OK on the page-type dialog writes the three chosen values as `shrekPageTypeConfig`
 * into the `definedconfig` JSON of each rule id in the `ruleIds` parameter. Other keys are kept,
 * and the dialog then returns SUCCESS and closes.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ShrekPageTypePluginTest {
    @Test
    public void okMergesThePageTypeIntoEachRulesConfig() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.ShrekPageTypePlugin','formId':'eb_shrekpagetype',"
                + "'parentFormId':'eb_bizrulelist','params':{'ruleIds':'[94000000001,94000000002]'},"
                + "'data':{'eb_bizruleset':[{'id':94000000001,'number':'R1','definedconfig':'{\\'shrekRealNumCalc\\':true}'},{'id':94000000002,'number':'R2'}]},"
                + "'actions':[{'set':['shrek_page_type','1']},{'set':['custom_shrek_page','2']},{'set':['custom_shrek_cart_page','3']},{'click':'btnok'}]}");
        // This is the prefix expected in both saved configs; the values 1, 2 and 3 are the ones
        // set by the actions.
        String page = "{\"shrekPageTypeConfig\":{\"shrekPageType\":1,\"customShrekPage\":2,\"customShrekCartPage\":3},";
        // R1 keeps its existing `shrekRealNumCalc` true. R2 had no config, so the key is written
        // as null.
        assertTrue(out, out.contains("id=94000000001, definedconfig=" + page + "\"shrekRealNumCalc\":true,"));
        assertTrue(out, out.contains("id=94000000002, definedconfig=" + page + "\"shrekRealNumCalc\":null,"));
        assertTrue(out, out.contains("returned: SUCCESS\nclosed"));
    }
}
