package kd.epm.eb.formplugin.memberedit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BudgetPeriodStartDateModifyTest {
    private static String run(long model, String userDefine, String actions) throws Exception {
        String m = String.valueOf(model);
        return Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.memberedit.BudgetPeriodStartDateModify',"
                + "'formId':'eb_periodstartdate','parentFormId':'eb_dimensionmanager','params':{'model':" + m + "},"
                + "'data':{'epm_model':[{'id':" + m + ",'number':'M" + m + "'}],"
                + "'eb_param':[{'id':" + (model + 1) + ",'number':'periodUserDefine','model':" + m + ",'value':'" + userDefine + "'}],"
                + "'epm_dimension':[{'id':" + (model + 2) + ",'model':" + m + ",'number':'BudgetPeriod','name':'BP','dseq':1}],"
                + "'epm_bperiodmembertree':[{'id':" + (model + 11) + ",'model':" + m + ",'dimension':" + (model + 2)
                + ",'number':'BudgetPeriod','name':'BP','isleaf':false,'dseq':1},"
                + "{'id':" + (model + 12) + ",'model':" + m + ",'dimension':" + (model + 2) + ",'number':'FY2026','name':'2026','parent':"
                + (model + 11) + ",'isleaf':false,'dseq':1,'startdate':'2026-04-05','enddate':'2026-12-31','expmonth':0},"
                + "{'id':" + (model + 13) + ",'model':" + m + ",'dimension':" + (model + 2) + ",'number':'FY2026.M1','name':'M1','parent':"
                + (model + 12) + ",'isleaf':true,'dseq':1,'startdate':'2026-01-01','enddate':'2026-01-31','expmonth':0}]},"
                + "'controls':{'btn_save':'kd.bos.form.control.Button'},"
                + "'fields':{'eb_periodstartdate':{'startyear':'date'}},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void confirmedSaveMovesThePeriodsToTheFirstYearsStartDay() throws Exception {
        String out = run(46000000001L, "true", "{'click':'btn_save'},{'confirm':{'callBackId':'btn_save','result':'Yes'}}");
        assertTrue(out, out.contains("startyear=Sun Apr 05 00:00:00 UTC 2026"));
        assertTrue(out, out.contains("confirm [btn_save]: 确定修改期间成员的开始日期、结束日期？"));
        assertTrue(out, out.contains("number=FY2026.M1") && out.contains("enddate=Mon May 04 23:59:59 UTC 2026"));
        assertTrue(out, out.contains("enddate=Sun Apr 04 23:59:59 UTC 2027"));
        assertTrue(out, out.contains("\nclosed"));
    }

    @Test
    public void saveWithoutAStartDateFailsAsTheHostShowsIt() throws Exception {
        String out = run(46300000001L, "true", "{'set':['startyear',null]},{'click':'btn_save'}");
        assertTrue(out, out.contains("fields: {startyear=null}\nerror: java.lang.NullPointerException"));
        assertFalse(out, out.contains("confirm") || out.contains("saved:"));
    }

    @Test
    public void startDayFromThe27thIsRefusedAnEarlierOneApplied() throws Exception {
        String out = run(46200000001L, "true", "{'set':['startyear','2026-03-28']},{'click':'btn_save'},"
                + "{'set':['startyear','2026-03-05']},{'click':'btn_save'},{'confirm':{'callBackId':'btn_save','result':'Yes'}}");
        assertTrue(out, out.contains("开始日请选择27日前的一天。"));
        assertTrue(out, out.contains("number=FY2026.M1") && out.contains("enddate=Sat Apr 04 23:59:59 UTC 2026"));
        assertTrue(out, out.contains("enddate=Thu Mar 04 23:59:59 UTC 2027"));
    }

    @Test
    public void refusedWhenNonStandardYearIsOff() throws Exception {
        // An answer to a confirm box that the refusal never showed changes nothing.
        String out = run(46100000001L, "false", "{'click':'btn_save'},{'confirm':{'callBackId':'btn_save','result':'Yes'}}");
        assertTrue(out, out.contains("'启用非标财年模式控制'开关已关闭，不允许修改。"));
        assertFalse(out, out.contains("saved:"));
    }
}
