package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AdjustRuleListPluginTest {
    @Test
    public void disableSavesStateZeroOnTheSelectedRulesOnly() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bgadjust.AdjustRuleListPlugin',"
                + "'formId':'bgm_adjustrulelist','billFormId':'bgm_adjustrule',"
                + "'data':{'bgm_adjustrule':[{'id':48011,'billno':'AR1','rulestate':'1'},{'id':48012,'billno':'AR2','rulestate':'1'},"
                + "{'id':48013,'billno':'AR3','rulestate':'1'}]},"
                + "'actions':[{'select':[48011,48013]},{'itemClick':['_toolbar_','btn_disable']}]}");
        assertTrue(out, out.contains("saved: bgm_adjustrule {id=48011, billno=AR1, rulestate=0}"));
        assertTrue(out, out.contains("saved: bgm_adjustrule {id=48013, billno=AR3, rulestate=0}"));
        assertFalse(out, out.contains("id=48012"));
    }
}
