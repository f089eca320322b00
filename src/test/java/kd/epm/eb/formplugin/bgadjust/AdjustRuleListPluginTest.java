package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AdjustRuleListPluginTest {
    @Test
    public void listsTheFilteredModelsRulesAndDisablesTheSelectedOnesOnly() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bgadjust.AdjustRuleListPlugin',"
                + "'formId':'bgm_adjustrulelist','billFormId':'bgm_adjustrule','filters':{'model.name':[48001]},"
                + "'data':{'epm_model':[{'id':48001,'number':'M1','name':'Model one','reporttype':'3'},"
                + "{'id':48002,'number':'M2','name':'Model two','reporttype':'3'}],"
                + "'bgm_adjustrule':[{'id':48011,'billno':'AR1','rulestate':'1','model':48001},{'id':48012,'billno':'AR2','rulestate':'1','model':48002},"
                + "{'id':48013,'billno':'AR3','rulestate':'1','model':48001},{'id':48014,'billno':'AR4','rulestate':'1','model':48001}]},"
                + "'actions':[{'select':[48011,48013]},{'itemClick':['_toolbar_','btn_disable']}]}");
        assertTrue(out, out.contains("rows: [{model=48001, id=48011, billno=AR1, rulestate=0}, {model=48001, id=48013, billno=AR3, rulestate=0}, "
                + "{model=48001, id=48014, billno=AR4, rulestate=1}]"));
        assertTrue(out, out.contains("saved: bgm_adjustrule {model=48001, id=48011, billno=AR1, rulestate=0}"));
        assertTrue(out, out.contains("saved: bgm_adjustrule {model=48001, id=48013, billno=AR3, rulestate=0}"));
        assertFalse(out, out.contains("id=48012"));
    }
}
