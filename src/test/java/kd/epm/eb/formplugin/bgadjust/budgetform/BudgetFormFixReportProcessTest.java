package kd.epm.eb.formplugin.bgadjust.budgetform;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPluginTest;

public class BudgetFormFixReportProcessTest {
    @Test
    public void theBudgetFormOfTheAdjustmentBillIsBehindTheLicenceGate() throws Exception {
        // the budget form: the report preparation list opened from the adjustment bill's add-row page with isBudgetForm, its fixed
        // reports worked on with a BudgetFormFixReportProcess; it runs in the budget management application, where the licence refuses it
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin','formId':'bgm_rptpreparation',"
                + "'parentFormId':'bgm_adjust_addrow','parentParams':{'modelId':30101,'isBudgetForm':'true','selectOrgId':30121},"
                + ReportPreparationListPluginTest.PAGE
                + "'data':{'epm_model':[{'id':30101,'number':'M1','name':'模型1','reporttype':'3'}],"
                + "'eb_templateentity':[{'id':30131,'model':30101,'number':'T1','name':'费用表','templatetype':4},"
                + "{'id':30132,'model':30101,'number':'T2','name':'收入表','templatetype':4}]}}");
        assertTrue(out, out.contains("open cancelled: bgm_rptpreparation\nmessage: No licence is available on this host.\n") && !out.contains("spread"));
    }
}
