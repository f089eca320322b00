package kd.epm.eb.formplugin.control.bgavailablebalance;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgAvailBalanceMobileListPluginTest {
    private static String dim(int id, String number, String tree) {
        return "{'id':" + id + ",'model':21001,'number':'" + number + "','name':'" + number + "','membermodel':'" + tree + "','issysdimension':true,'dseq':" + (id % 100) + "}";
    }

    private static String member(int id, int dim, String number, String name) {
        return "{'id':" + id + ",'model':21001,'dimension':" + dim + ",'number':'" + number + "','name':'" + name + "','dataset':21003}";
    }

    private static String record(int id, String bill, String operation, int amount, int account) {
        return "'insert into t_eb_cr21002 (fid,fmodelid,fentitynumber,fbizid,foperation,famount,forgunitid,faccountid,fbgperiodid,fcurrencyid,fversionid,fctid) "
                + "values (" + id + ",21001,\\u0027er_bill\\u0027,\\u0027" + bill + "\\u0027,\\u0027" + operation + "\\u0027," + amount + ",21011," + account + ",21031,21041,21051,21061)'";
    }

    private static String fact(String account, int value) {
        return "'insert into t_eb_olapfact (fmodelid,fdatasetid,fmemberkey,fvalue) values (21001,21003,\\u0027Account=" + account
                + "|BudgetPeriod=FY2026|Currency=CNY|Entity=E1|Version=V1\\u0027," + value + ")'";
    }

    @Test
    public void showsTheBalanceOfEachCellTheBillUses() throws Exception {
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.control.bgavailablebalance.BgAvailBalanceMobileListPlugin','formId':'eb_bgavailbalance_mob',"
                + "'params':{'bizId':21101,'entityNumber':'er_bill'},'controls':{'entryentity':'kd.bos.form.control.EntryGrid','defaultlabel':'kd.bos.form.control.Label'},"
                + "'entries':{'entryentity':['rorgunit','account','balance','budget','execute','occupation','usedratio','colordatatag','modelname','controltype','isbeyond','period','version','currency','allmember']},"
                + "'data':{'epm_model':[{'id':21001,'number':'M21','name':'预算体系'}],'eb_businessmodel':[{'id':21002,'model':21001}],"
                + "'epm_dimension':[" + dim(21010, "Entity", "epm_entitymembertree") + "," + dim(21020, "Account", "epm_accountmembertree") + ","
                + dim(21030, "BudgetPeriod", "epm_bperiodmembertree") + "," + dim(21040, "Currency", "epm_currencymembertree") + "," + dim(21050, "Version", "epm_versionmembertree") + ","
                + dim(21060, "ChangeType", "epm_changetypemembertree") + "],'epm_changetypemembertree':[" + member(21061, 21060, "Occupation", "占用") + "],"
                + "'epm_entitymembertree':[" + member(21011, 21010, "E1", "总部") + "],'epm_accountmembertree':[" + member(21021, 21020, "A1", "差旅费") + ","
                + member(21022, 21020, "A2", "办公费") + "],'epm_bperiodmembertree':[" + member(21031, 21030, "FY2026", "2026年") + "],"
                + "'epm_currencymembertree':[" + member(21041, 21040, "CNY", "人民币") + "],'epm_versionmembertree':[" + member(21051, 21050, "V1", "V1") + "],"
                + "'bd_currency':[{'id':1,'number':'CNY','sign':'¥'}],"
                + "'eb_bgcontrolrulemain':[{'id':21201,'model':21001,'number':'R0','status':true,'isdefault':true,'controltype':'3','coefficient':1,'isbeyond':false}]},"
                + "'sql':['create table if not exists t_eb_cr21002 (fid bigint, fmodelid bigint, fentitynumber varchar(50), fbizid varchar(50),"
                + " fbiznumber varchar(50), foperation varchar(30), famount decimal(23,10), frefbizid varchar(50), fcreatorid bigint, fcreatetime timestamp,"
                + " fserialtextjson varchar(500), forgunitid bigint, faccountid bigint, fbgperiodid bigint, fcurrencyid bigint, fversionid bigint, fctid bigint)',"
                + "'create table if not exists t_eb_olapfact (fmodelid BIGINT NOT NULL, fdatasetid BIGINT NOT NULL, fmemberkey VARCHAR(4000) NOT NULL, fvalue DECIMAL(38,10), ftext VARCHAR(4000), PRIMARY KEY (fmodelid, fdatasetid, fmemberkey))',"
                + "'delete from t_eb_cr21002','delete from t_eb_olapfact where fmodelid = 21001',"
                + record(1, "21101", "save", 100, 21021) + "," + record(2, "21101", "save", 40, 21022) + "," + record(3, "21102", "execute", 300, 21021) + ","
                + fact("A1", 1000) + "," + fact("A2", 50) + "]}";
        String out = Jobs.run(run);
        assertTrue(out, out.contains("{rorgunit=总部(E1), account=差旅费(A1), usedratio=已使用40.0%, colordatatag=0, balance=¥600.00, budget=¥1,000.00, "
                + "execute=¥300.00, occupation=¥100.00"));
        assertTrue(out, out.contains("{rorgunit=总部(E1), account=办公费(A2), usedratio=已使用80.0%, colordatatag=1, balance=¥10.00, budget=¥50.00, "
                + "execute=¥0.00, occupation=¥40.00") && out.contains("controltype=年, isbeyond=否"));
        out = Jobs.run(run.replace("'bizId':21101", "'bizId':21109"));
        assertTrue(out, out.contains("defaultlabel.text = 本单据无可用预算余额或者科目在白名单内，请检查。") && out.contains("listfp.visible = false"));
    }
}
