package kd.epm.eb.formplugin.apphome;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgcPortalAppMenuExtServiceImplTest {
    private static final String CALL = "{'kind':'service','plugin':'kd.epm.eb.formplugin.apphome.BgcPortalAppMenuExtServiceImpl','method':'getHideMenuIdsByBizAppIds',"
            + "'args':[1,{'bgc':['05VPCQQR9VFY','MENU2'],'bgm':['MENU3']}],'data':{'bos_org':[{'id':101},{'id':102}],'bos_permission':[%s]}}";

    @Test
    public void theDimensionRuleMenuIsHiddenOnlyFromAUserWithoutAnyOrganisationOfIt() throws Exception {
        // user 1 holds the dimension rule list on no organisation (only user 2 does): the menu is hidden in the app that has it
        String hidden = Jobs.run(String.format(CALL, "{'user':2,'org':101,'app':'bgc','entity':'eb_dimmaterulelist'}"));
        assertTrue(hidden, hidden.contains("result: {\"bgc\":[\"05VPCQQR9VFY\"]}"));
        String shown = Jobs.run(String.format(CALL, "{'user':1,'org':102,'app':'bgc','entity':'eb_dimmaterulelist'}"));
        assertTrue(shown, shown.contains("result: {}"));
    }
}
