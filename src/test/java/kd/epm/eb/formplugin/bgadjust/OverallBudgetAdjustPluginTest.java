package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class OverallBudgetAdjustPluginTest {
    /** The page's layout: its grid, panel and labels, and the editors of its fields (the 50 user-defined dimensions' columns too). */
    private static String layout() {
        StringBuilder controls = new StringBuilder("'controls':{'entryentity':'kd.bos.form.control.EntryGrid',"
                + "'splitcontainerap':'kd.bos.form.control.SplitContainer','userpic':'kd.bos.form.control.Image'");
        for (String label : new String[]{"appliertag", "userphone", "positiontag", "companytag", "departmenttag"}) {
            controls.append(",'").append(label).append("':'kd.bos.form.control.Label'");
        }
        for (int i = 1; i <= 50; i++) {
            controls.append(",'adjcustomdim").append(i).append("':'kd.bos.form.field.BasedataEdit'");
        }
        for (String field : new String[]{"model", "multperiod", "changetype", "year", "currency", "version", "datatype", "adjaccount",
            "adjentity", "adjmetric", "adjinternalcompany", "budgetperiods", "bizmodel", "adjustrule"}) {
            controls.append(",'").append(field).append("':'kd.bos.form.field.BasedataEdit'");
        }
        return controls.append("},").toString();
    }

    @Test
    public void theBillPageIsBehindTheLicenceGate() throws Exception {
        // the bill's form (bgm_adjustbill) is a licensed form of the budget management application: the host's licence refuses it
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.bgadjust.OverallBudgetAdjustPlugin','formId':'bgm_adjustbill','pkId':20501," + layout()
                + "'data':{'epm_model':[{'id':20101,'number':'M1','reporttype':'3'}],'bgm_adjustbill':[{'id':20501,'billno':'TZ-1','billstatus':'A','model':{'id':20101}}]},"
                + "'actions':[{'operate':'save'}]}");
        assertTrue(out, out.contains("open cancelled: bgm_adjustbill") && out.contains("No licence is available on this host.") && !out.contains("saved:"));
    }
}
