/*
 * Tests the budget period member edit plug-in by running it on a small budget period tree: the
 * root, FY2026, and its months M01 (id 13) and M02 (id 14). Each test opens M01, sets its end date
 * and saves, then reads the printed output. Both save overloads build the same job, so only the
 * end date and the periodUserDefine switch differ between tests. The checks cover the next month's
 * start moving with the new end, an end past the next month's end being refused, and refusal while
 * the switch is off.
 */
package kd.epm.eb.formplugin.memberedit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BudgetPeriodMemberEditTest {
    /** Month 1 of 2026 opened for editing, its end date set to the day given, then saved. */
    private static String save(String endDate) throws Exception {
        // Leaves the switch on, so the refusal in the third test comes only from the switch being
        // off.
        return save(endDate, true);
    }

    /** As save, with the model's non-standard fiscal year switch (periodUserDefine) on or off. */
    private static String save(String endDate, boolean periodUserDefine) throws Exception {
        // M02 shares M01's parent and has dseq 2, so it is the period after M01 that the end date
        // is checked against. The switch is spliced in as the text true or false. The actions run
        // in order: the end date is set before save is triggered.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.memberedit.BudgetPeriodMemberEdit','formId':'epm_bperiodmembertree',"
                + "'appId':'eb','pkId':13,'params':{'model':7201,'dimensionId':3,'dimensionNumber':'BudgetPeriod',"
                + "'memberKey':'epm_bperiodmembertree','viewId':'0','isAllChild':false},"
                + "'data':{'epm_model':[{'id':7201,'number':'M7','shownumber':'M7','reporttype':'1'}],"
                + "'eb_param':[{'id':2,'number':'periodUserDefine','model':7201,'value':'" + periodUserDefine + "'}],"
                + "'epm_dimension':[{'id':3,'number':'BudgetPeriod','name':'BP','model':7201,'membermodel':'epm_bperiodmembertree','dseq':1}],"
                + "'epm_bperiodmembertree':[{'id':11,'number':'BudgetPeriod','model':7201,'dimension':3,'isleaf':false,'dseq':1},"
                + "{'id':12,'number':'FY2026','model':7201,'dimension':3,'parent':11,'isleaf':false,'dseq':1,'startdate':'2026-01-01','enddate':'2026-12-31'},"
                + "{'id':13,'number':'FY2026.M01','name':'M1','model':7201,'dimension':3,'parent':12,'isleaf':true,'dseq':1,"
                + "'startdate':'2026-01-01','enddate':'2026-01-31','expmonth':1,'expday':31},"
                + "{'id':14,'number':'FY2026.M02','name':'M2','model':7201,'dimension':3,'parent':12,'isleaf':true,'dseq':2,"
                + "'startdate':'2026-02-01','enddate':'2026-02-28','expmonth':2,'expday':28}]},"
                + "'fields':{'epm_bperiodmembertree':{'model':'ref:epm_model','dimension':'ref:epm_dimension','parent':'ref:epm_bperiodmembertree',"
                + "'name':'lang','startdate':'date','enddate':'date','disable':'bool','isleaf':'bool'}},"
                + "'operations':{'save':'save'},'actions':[{'set':['enddate','" + endDate + "']},{'operate':'save'}]}");
    }

    @Test
    public void earlierEndOfAMonthMovesTheNextMonthsStart() throws Exception {
        // 2026-01-25 is before M02's end of 2026-02-28, so the save goes through.
        String out = save("2026-01-25");
        // The stored end is the last second of the given day, and expday follows its day of month,
        // 25.
        assertTrue(out, out.contains("enddate=Sun Jan 25 23:59:59 UTC 2026") && out.contains("expday=25") && out.contains("expdate=1月25日"));
        // M02's start becomes the day after the new end, 26 January at midnight. The comma after
        // id=14 stops a longer id that begins with 14 from matching.
        assertTrue(out, out.contains("id=14,") && out.contains("startdate=Mon Jan 26 00:00:00 UTC 2026"));
    }

    @Test
    public void endAfterTheNextMonthsEndIsRefused() throws Exception {
        // 2026-03-05 is later than M02's end of 2026-02-28.
        String out = save("2026-03-05");
        assertTrue(out, out.contains("tip: 结束日期须早于下一期间的结束日期。\noperation cancelled: save"));
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void noEndDateIsSavedWhileTheNonStandardFiscalYearIsOff() throws Exception {
        // The same valid date as the first test, so the cancellation can only come from the
        // switch.
        String out = save("2026-01-25", false);
        assertTrue(out, out.contains("tip: 基础设置-参数配置-预算体系中的维度管理中'启用非标财年模式控制'开关已关闭，不允许修改。\noperation cancelled: save"));
        assertFalse(out, out.contains("saved:"));
    }
}
