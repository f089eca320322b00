/*
 * Opens the bgc home page as user 7. The menu group M1 holds the dimension matching rule list
 * (menu 05VPCQQR9VFY) and the control rule list. Only the permission rows differ between tests.
 */
package kd.epm.eb.formplugin.apphome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BGCHomePluginTest {
    private static String open(String permissions) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.apphome.BGCHomePlugin','formId':'bgc_home','appId':'bgc','user':7,"
                + "'data':{'bos_devportal_bizapp':[{'id':'BGCAPP','number':'bgc'}],"
                + "'bos_org':[{'id':101,'number':'O1'},{'id':102,'number':'O2'}],"
                + "'bos_permission':[" + permissions + "],"
                + "'bos_devportal_appmenu':[{'id':'M1','parentid':'BGCAPP','name':'规则','bizappid':'BGCAPP'},"
                + "{'id':'05VPCQQR9VFY','parentid':'M1','name':'维度匹配规则','formid':'eb_dimmaterulelist','bizappid':'BGCAPP'},"
                + "{'id':'M12','parentid':'M1','name':'控制规则','formid':'eb_ctrlrule','bizappid':'BGCAPP'}]},"
                + "'controls':{'navigationbar':'kd.bos.form.control.TreeMenu'}}");
    }

    @Test
    public void userWithoutAnOrgOnTheMatchingRulesLosesItsMenu() throws Exception {
        // User 8 holds the rule list on org 101, and user 7 holds only another entity on org 102.
        // So user 7 has the rule list on no organisation, and its node is dropped.
        String out = open("{'user':8,'org':101,'app':'bgc','entity':'eb_dimmaterulelist'},{'user':7,'org':102,'entity':'eb_other'}");
        assertTrue(out, out.contains("state: navigationbar.nodes = [规则(M1)[控制规则(M12)]]"));
    }

    @Test
    public void userWithAnOrgKeepsTheMenu() throws Exception {
        String out = open("{'user':7,'org':102,'app':'bgc','entity':'eb_dimmaterulelist','permitem':'47150e89000000ac'}");
        // With a rule list permission for user 7 on org 102, the tree is left as it is, so no node
        // state is logged.
        assertFalse(out, out.contains("navigationbar.nodes"));
    }
}
