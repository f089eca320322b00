package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class OverallAdjustMobBillPluginTest {
    private static String dim(int id, String number, String tree) {
        return "{'id':" + id + ",'model':23001,'number':'" + number + "','name':'" + number + "','membermodel':'" + tree + "','issysdimension':true,'dseq':" + (id % 100) + "}";
    }

    private static String member(int id, int dim, String number, String name) {
        return "{'id':" + id + ",'model':23001,'dimension':" + dim + ",'number':'" + number + "','name':'" + name + "','dataset':23003}";
    }

    private static String ref(int id, String number, String name) {
        return "{'id':" + id + ",'number':'" + number + "','name':'" + name + "'}";
    }

    private static String row(int id, int account, String accountNumber, String accountName, int adjust) {
        return "{'id':" + id + ",'entity':" + ref(23011, "E1", "总部") + ",'account':" + ref(account, accountNumber, accountName)
                + ",'budgetperiod':" + ref(23031, "FY2026", "2026年") + ",'adjustdata':" + adjust + ".0}";
    }

    private static String fact(String account, int value) {
        return "'insert into t_eb_olapfact (fmodelid,fdatasetid,fmemberkey,fvalue) values (23001,23003,\\u0027Account=" + account
                + "|BudgetPeriod=FY2026|Currency=CNY|Entity=E1|Version=V1\\u0027," + value + ")'";
    }

    @Test
    public void showsEachRowsBudgetAdjustmentAndControlledBalance() throws Exception {
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.bgadjust.OverallAdjustMobBillPlugin','formId':'bgm_adjustbill','pkId':23101,"
                + "'entries':{'adjdetailentity':['entity','account','budgetperiod','adjustdata','budgetdata','finaldata','budgetbalance']},"
                + "'data':{'epm_model':[{'id':23001,'number':'M23','name':'预算体系','reporttype':'7'}],"
                + "'epm_dimension':[" + dim(23010, "Entity", "epm_entitymembertree") + "," + dim(23020, "Account", "epm_accountmembertree") + ","
                + dim(23030, "BudgetPeriod", "epm_bperiodmembertree") + "," + dim(23040, "Currency", "epm_currencymembertree") + "," + dim(23050, "Version", "epm_versionmembertree") + "],"
                + "'epm_entitymembertree':[" + member(23011, 23010, "E1", "总部") + "],'epm_accountmembertree':[" + member(23021, 23020, "A1", "差旅费") + ","
                + member(23023, 23020, "A2", "办公费") + "],'epm_bperiodmembertree':[" + member(23031, 23030, "FY2026", "2026年") + "],"
                + "'epm_currencymembertree':[" + member(23041, 23040, "CNY", "人民币") + "],'epm_versionmembertree':[" + member(23051, 23050, "V1", "V1") + "],"
                + "'eb_bgcontrolrulemain':[{'id':23201,'model':23001,'number':'R0','status':true,'isdefault':true,'controltype':'3','coefficient':1}],"
                + "'eb_businessmodel':[{'id':23002,'model':23001,'name':'BM'}],'eb_bgmcontroldimension':[{'id':23004,'model':23001,'businessmodel':23002}],'bgm_adjustbill':[{'id':23101,'billno':'TZ-1','billstatus':'A','billtype':'1','model':{'id':23001,'number':'M23','reporttype':'7'},'bizmodel':{'id':23002,'name':'BM'},"
                + "'version':" + ref(23051, "V1", "V1") + ",'currency':" + ref(23041, "CNY", "人民币") + ",'adjdetailentity':["
                + row(23111, 23021, "A1", "差旅费", 200) + "," + row(23112, 23023, "A2", "办公费", -30) + "]}]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid BIGINT NOT NULL, fdatasetid BIGINT NOT NULL, fmemberkey VARCHAR(4000) NOT NULL,"
                + " fvalue DECIMAL(38,10), ftext VARCHAR(4000), PRIMARY KEY (fmodelid, fdatasetid, fmemberkey))','delete from t_eb_olapfact where fmodelid = 23001',"
                + fact("A1", 1000) + "," + fact("A2", 50) + ",'create table if not exists t_eb_cr23002 (fid bigint, fmodelid bigint,"
                + " fentitynumber varchar(50), fbizid varchar(50), foperation varchar(30), famount decimal(23,10), forgunitid bigint, faccountid bigint,"
                + " fbgperiodid bigint, fcurrencyid bigint, fversionid bigint)','delete from t_eb_cr23002','insert into t_eb_cr23002"
                + " values (1,23001,\\u0027er_bill\\u0027,\\u0027B9\\u0027,\\u0027save\\u0027,300,23011,23021,23031,23041,23051)']}";
        String out = Jobs.run(run);
        assertTrue(out, out.contains("account={id=23021, number=A1, name=差旅费}, budgetdata=1000, finaldata=1200.0, budgetbalance=700.0000000000}"));
        assertTrue(out, out.contains("account={id=23023, number=A2, name=办公费}, budgetdata=50, finaldata=20.0, budgetbalance=50}"));
        assertTrue(out, out.contains("name=组织：总部") && out.contains("name=科目：办公费") && out.contains("name=1,220.00"));
        out = Jobs.run(run.replace("'billstatus':'A'", "'billstatus':'C'").replace(",'adjustdata':", ",'budgetdata':0.0,'finaldata':0.0,'budgetbalance':0.0,'adjustdata':"));
        assertTrue(out, out.contains("finaldata=0.0, budgetdata=0.0") && !out.contains("budgetdata=1000"));
    }
}
