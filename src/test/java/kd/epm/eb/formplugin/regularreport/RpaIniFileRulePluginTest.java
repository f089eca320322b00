package kd.epm.eb.formplugin.regularreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaIniFileRulePluginTest {
    @Test
    public void okWithNothingPickedIsRefused() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.regularreport.RpaIniFileRulePlugin','formId':'eb_rpainifilerule',"
                + "'params':{'defaultruleselect':[]},'actions':[{'click':'btnok'}]}");
        assertTrue(out, out.contains("error: 右侧选项不可为空。"));
        assertFalse(out, out.contains("closed"));
    }
}
