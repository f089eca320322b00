package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EbAdjustMobBillPlugInTest {
    private static String dim(int id, String number, String tree) {
        return "{'id':" + id + ",'model':22001,'number':'" + number + "','name':'" + number + "','membermodel':'" + tree + "','issysdimension':true,'dseq':" + (id % 100) + "}";
    }

    private static String member(int id, int dim, String number, String name) {
        return "{'id':" + id + ",'model':22001,'dimension':" + dim + ",'number':'" + number + "','name':'" + name + "','dataset':22003}";
    }

    private static String ref(int id, String number, String name) {
        return "{'id':" + id + ",'number':'" + number + "','name':'" + name + "'}";
    }

    private static String row(int id, int account, String accountNumber, String accountName, int adjust) {
        return "{'id':" + id + ",'entity':" + ref(22011, "E1", "总部") + ",'account':" + ref(account, accountNumber, accountName)
                + ",'period':" + ref(22031, "FY2026", "2026年") + ",'adjustdata':" + adjust + ".0}";
    }

    private static String fact(String account, int value) {
        return "'insert into t_eb_olapfact (fmodelid,fdatasetid,fmemberkey,fvalue) values (22001,22003,\\u0027Account=" + account
                + "|BudgetPeriod=FY2026|Currency=CNY|Entity=E1|Version=V1\\u0027," + value + ")'";
    }

    @Test
    public void showsEachRowsBudgetAdjustmentAndBalance() throws Exception {
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.bgadjust.EbAdjustMobBillPlugIn','formId':'eb_adjustbill','pkId':22101,"
                + "'entries':{'adjdetailentity':['entity','account','period','adjustdata','budgetdata','finaldata','budgetbalance']},"
                + "'data':{'epm_model':[{'id':22001,'number':'M22','name':'预算体系','reporttype':'7'}],"
                + "'epm_dimension':[" + dim(22010, "Entity", "epm_entitymembertree") + "," + dim(22020, "Account", "epm_accountmembertree") + ","
                + dim(22030, "BudgetPeriod", "epm_bperiodmembertree") + "," + dim(22040, "Currency", "epm_currencymembertree") + "," + dim(22050, "Version", "epm_versionmembertree") + "],"
                + "'epm_entitymembertree':[" + member(22011, 22010, "E1", "总部") + "],'epm_accountmembertree':[" + member(22021, 22020, "A1", "差旅费") + ","
                + member(22022, 22020, "A2", "办公费") + "],'epm_bperiodmembertree':[" + member(22031, 22030, "FY2026", "2026年") + "],"
                + "'epm_currencymembertree':[" + member(22041, 22040, "CNY", "人民币") + "],'epm_versionmembertree':[" + member(22051, 22050, "V1", "V1") + "],"
                + "'eb_bgcontrolrulemain':[{'id':22201,'model':22001,'number':'R0','status':true,'isdefault':true,'controltype':'3','coefficient':1}],"
                + "'eb_adjustbill':[{'id':22101,'billno':'TZ-1','billstatus':'A','billtype':'1','model':{'id':22001,'number':'M22','reporttype':'7'},"
                + "'version':" + ref(22051, "V1", "V1") + ",'currency':" + ref(22041, "CNY", "人民币") + ",'adjdetailentity':["
                + row(22111, 22021, "A1", "差旅费", 200) + "," + row(22112, 22022, "A2", "办公费", -30) + "]}]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid BIGINT NOT NULL, fdatasetid BIGINT NOT NULL, fmemberkey VARCHAR(4000) NOT NULL,"
                + " fvalue DECIMAL(38,10), ftext VARCHAR(4000), PRIMARY KEY (fmodelid, fdatasetid, fmemberkey))','delete from t_eb_olapfact where fmodelid = 22001',"
                + fact("A1", 1000) + "," + fact("A2", 50) + "]}";
        String out = Jobs.run(run);
        assertTrue(out, out.contains("account={id=22021, number=A1, name=差旅费}, finaldata=1200.0, budgetdata=1000, budgetbalance=1000}"));
        assertTrue(out, out.contains("account={id=22022, number=A2, name=办公费}, finaldata=20.0, budgetdata=50, budgetbalance=50}"));
        assertTrue(out, out.contains("name=组织：总部") && out.contains("name=科目：办公费") && out.contains("name=1,220.00"));
        out = Jobs.run(run.replace("'billstatus':'A'", "'billstatus':'C'").replace(",'adjustdata':", ",'budgetdata':0.0,'finaldata':0.0,'budgetbalance':0.0,'adjustdata':"));
        assertTrue(out, out.contains("finaldata=0.0, budgetdata=0.0, adjustdata=200.0") && !out.contains("budgetdata=1000"));
    }
}
