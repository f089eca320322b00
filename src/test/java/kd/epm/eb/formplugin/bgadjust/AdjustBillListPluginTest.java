package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AdjustBillListPluginTest {
    @Test
    public void theBillListIsBehindTheLicenceGate() throws Exception {
        // the list of the bills (bgm_adjustbill) is licensed in the budget management application: the host's licence refuses it
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin','formId':'bgm_adjustbilllist','billFormId':'bgm_adjustbill',"
                + "'data':{'epm_model':[{'id':20101,'number':'M1','reporttype':'3'}],'bgm_adjustbill':[{'id':20501,'billno':'TZ-1','billstatus':'A','model':{'id':20101}},"
                + "{'id':20502,'billno':'TZ-2','billstatus':'A','model':{'id':20101}}]},'actions':[{'select':[20501,20502]},{'operate':'submit'}]}");
        assertTrue(out, out.contains("open cancelled: bgm_adjustbilllist") && out.contains("No licence is available on this host.") && !out.contains("saved:"));
    }
}
