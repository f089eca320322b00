/*
 * Runs the card plugin with three models of report type 3, of which user 1 has permission rows for
 * 94700000077 and 94700000078, plus four change records. It then performs the more operation. more
 * is declared donothing, so only the plugin's own handling opens a form. The log shows the model
 * and rows the card settled on and the parameters of the list it opens.
 */
package kd.epm.eb.formplugin.apphome;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** The budget home page's latest pending changes of conversion schemes of the model it opens on (one the user may see); the list of them opened. */
public class BgmHomeSchemeUpdatePluginTest {
    @Test
    public void showsThePendingChangesOfTheModel() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.apphome.BgmHomeSchemeUpdatePlugin','formId':'bgm_home_schemeupdate','appId':'bgm',"
                + "'parentFormId':'bgm_home','fields':{'bgm_home_schemeupdate':{'model':'ref:epm_model'}},'entries':{'entryentity':['schemes','entitys']},"
                + "'operations':{'more':'donothing'},"
                + "'data':{'epm_model':[{'id':94700000077,'number':'M77','name':'体系77','reporttype':'3'},{'id':94700000078,'number':'M78','name':'体系78','reporttype':'3'},"
                + "{'id':94700000079,'number':'M79','name':'体系79','reporttype':'3'}],"
                + "'bos_permission':[{'user':1,'org':94700000077},{'user':1,'org':94700000078}],"
                + "'eb_currconvertupdate':[{'id':1,'model':94700000077,'scheme':{'id':5,'name':'折算方案A'},'entitys':'华东','status':'0','createdate':'2026-01-02'},"
                + "{'id':2,'model':94700000078,'scheme':{'id':6,'name':'折算方案B'},'entitys':'华南','status':'2','createdate':'2026-01-03'},"
                + "{'id':3,'model':94700000079,'scheme':{'id':7,'name':'折算方案C'},'entitys':'华北','status':'0','createdate':'2026-01-04'},"
                + "{'id':4,'model':94700000077,'scheme':{'id':8,'name':'折算方案D'},'entitys':'西南','status':'1','createdate':'2026-01-05'}]},"
                + "'actions':[{'operate':'more'}]}");
        // Only change 1 (M77, status 0) is listed. Change 4 on M77 has status 1, change 2 on M78
        // has status 2, and change 3 is on M79, for which user 1 has no permission row.
        assertTrue(out, out.contains("fields: {model={number=M77, reporttype=3, name=体系77, id=94700000077}, entryentity=[{schemes=折算方案A, entitys=华东}]}"));
        // The list F7 opens with the chosen model's id among its parameters and a callback to the
        // plugin, so its close returns there.
        assertTrue(out, out.contains("opened: bos_listf7 [MainNewTabPage, callback callback to kd.epm.eb.formplugin.apphome.BgmHomeSchemeUpdatePlugin] "
                + "{f7Style=0, showApproved=false, model=94700000077} list of eb_currconvertupdate"));
    }
}
