package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AdjustBillListPluginTest {
    @Test
    public void theBillListIsBehindTheLicenceGate() throws Exception {
        // the list of the bills (bgm_adjustbill) is licensed in the budget management application: the host's licence refuses it
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bgadjust.AdjustBillListPlugin','formId':'bgm_adjustbilllist','billFormId':'bgm_adjustbill',"
                + "'filters':{'model.name':[20101],'bizmodel.name':[20102]}," + OverallBudgetAdjustPluginTest.FIELDS + OverallBudgetAdjustPluginTest.BUDGET
                + OverallBudgetAdjustPluginTest.data(OverallBudgetAdjustPluginTest.bill(20501, "TZ-1", OverallBudgetAdjustPluginTest.HEAD) + ","
                        + OverallBudgetAdjustPluginTest.bill(20502, "TZ-2", OverallBudgetAdjustPluginTest.HEAD))
                + ",'actions':[{'select':[20501,20502]},{'operate':'submit'}]}");
        assertTrue(out, out.contains("open cancelled: bgm_adjustbilllist") && out.contains("No licence is available on this host.") && !out.contains("saved:"));
    }
}
