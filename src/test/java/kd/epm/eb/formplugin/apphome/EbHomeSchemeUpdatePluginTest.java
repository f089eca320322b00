/*
 * Seeds one model of report type 4, the user's last choice of it for application 6, a permission
 * row and three conversion scheme changes. It then opens the home page's scheme-change card and
 * runs the more operation. more is declared donothing, so only the plugin's own handling opens a
 * form.
 */
package kd.epm.eb.formplugin.apphome;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** The home page's latest changes of conversion schemes of the model last chosen (those pending), the list of them opened. */
public class EbHomeSchemeUpdatePluginTest {
    @Test
    public void showsThePendingChangesAndOpensTheirList() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.apphome.EbHomeSchemeUpdatePlugin','formId':'eb_home_schemeupdate','appId':'eb',"
                + "'parentFormId':'eb_home','fields':{'eb_home_schemeupdate':{'model':'ref:epm_model'}},'entries':{'entryentity':['schemes','entitys']},"
                + "'operations':{'more':'donothing'},"
                + "'data':{'epm_model':[{'id':94700000067,'number':'M67','name':'体系67','reporttype':'4'}],'bos_permission':[{'user':1,'org':94700000067}],"
                + "'epm_userselect':[{'id':1,'modifier':1,'application':'6','model':94700000067,'date':'2026-01-05'}],"
                + "'eb_currconvertupdate':[{'id':1,'model':94700000067,'scheme':{'id':5,'name':'折算方案A'},'entitys':'华东','status':'0','createdate':'2026-01-02'},"
                + "{'id':2,'model':94700000067,'scheme':{'id':6,'name':'折算方案B'},'entitys':'华南','status':'2','createdate':'2026-01-03'},"
                + "{'id':3,'model':94700000067,'scheme':{'id':7,'name':'折算方案C'},'entitys':'华北','status':'1','createdate':'2026-01-04'}]},"
                + "'actions':[{'operate':'more'}]}");
        // The status 2 and status 0 changes are listed, and the status 1 change is left out.
        // Scheme B, created a day after A, comes first.
        assertTrue(out, out.contains("entryentity=[{schemes=折算方案B, entitys=华南}, {schemes=折算方案A, entitys=华东}]"));
        // The list form opens with the model's id and newEbForm=true among its parameters and a
        // callback to the plugin.
        assertTrue(out, out.contains("opened: bos_listf7 [MainNewTabPage, callback callback to kd.epm.eb.formplugin.apphome.EbHomeSchemeUpdatePlugin] "
                + "{f7Style=0, showApproved=false, model=94700000067, newEbForm=true} list of eb_currconvertupdate"));
    }
}
