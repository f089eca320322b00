package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.formplugin.Jobs;

public class BizRuleGroupListPlugin2Test {
    private static String run(String actions) throws Exception {
        return run(actions, "");
    }

    private static String run(String actions, String sql) throws Exception {
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.bizRuleGroup2.BizRuleGroupListPlugin2','formId':'bos_list',"
                + "'billFormId':'eb_bizruleset','params':{'model':75},"
                + "'data':{'epm_model':[{'id':75,'number':'M75'}],'eb_businessmodel':[{'id':750,'model':75,'name':'收入'},{'id':751,'model':75,'name':'成本'}],'eb_bizruleset':[{'id':7501,'number':'R1','name':'单价','model':75,'bizctrlrangeid':750,'status':'1','formulastring':'[Account.Price] = [Account.Cost] * 2'},{'id':7502,'number':'R2','name':'总额','model':75,'bizctrlrangeid':750,'status':'0','formulastring':'[Account.Total] = [Account.Price] * 3'}]},"
                + "'sql':['create table if not exists t_eb_bizruleset (fid bigint)','alter table t_eb_bizruleset add column if not exists fnumber varchar(50)','alter table t_eb_bizruleset add column if not exists fname varchar(50)','alter table t_eb_bizruleset add column if not exists fmodel bigint','alter table t_eb_bizruleset add column if not exists fbizctrlrangeid bigint','alter table t_eb_bizruleset add column if not exists frulebatch bigint','alter table t_eb_bizruleset add column if not exists fstatus varchar(1)','alter table t_eb_bizruleset add column if not exists fdefinedconfig varchar(500)','delete from t_eb_bizruleset where fmodel = 75','insert into t_eb_bizruleset (fid, fnumber, fname, fmodel, fbizctrlrangeid, fstatus) values (7501, $$R1$$, $$单价$$, 75, 750, $$1$$), (7502, $$R2$$, $$总额$$, 75, 750, $$0$$)'" + sql + ","
                + "'create table t_eb_ruleexeccase (fid bigint, fmodelid bigint, fbizmodelid bigint, fupdatestatus varchar(1))'],"
                + "'controls':{'bizmodellabel':'kd.bos.form.control.Label','bizmodelselect':'kd.bos.form.control.Button','filtercontainerule':'kd.bos.filter.FilterContainer'},"
                + "'actions':[{'click':'bizmodelselect'},{'closed':{'actionId':'bizmodelclick','selected':[750]}}," + actions + "]}");
    }

    @Test
    public void deletesTheChosenDraftRuleButNoReleasedOne() throws Exception {
        String out = run("{'select':[7501,7502]},{'itemClick':['toolbarap','bar_delete']},"
                + "{'select':[7502]},{'itemClick':['toolbarap','bar_delete']},{'confirm':{'callBackId':'deletebizrule_comfirm','result':'Yes'}}");
        assertTrue(out, out.contains("state: bizmodellabel.text = 收入"));
        assertTrue(out, out.contains("businessmodel=750"));
        assertTrue(out, out.contains("error: 发布状态的规则“R1”无法直接删除。"));
        assertTrue(out, out.contains("success: 删除成功"));
        assertTrue(out, out.contains("deleted: eb_bizruleset 7502\n") && !out.contains("deleted: eb_bizruleset 7501"));
        assertTrue(out, out.contains("rows: [{number=R1,") && !out.contains("number=R2, bizctrlrangeid"));
        // the rule deleted by the data services is gone from its table too
        List<Long> ids = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("epm"), "select fid from t_eb_bizruleset where fmodel = 75")) {
            rows.forEach(row -> ids.add(row.getLong("fid")));
        }
        assertEquals("[7501]", ids.toString());
    }

    /** The list fills in the paging config of a rule that has none and keeps that of a rule that has one. */
    @Test
    public void aRuleWithoutAConfigGetsTheModelsAndOneWithAConfigKeepsIt() throws Exception {
        String out = run("{'refresh':true}", ",'update t_eb_bizruleset set fdefinedconfig = $${\\u0022shrekPageTypeConfig\\u0022:{\\u0022shrekPageType\\u0022:1}}$$ where fid = 7502'");
        assertTrue(out, out.contains("rows: [{number=R1,"));
        List<String> configs = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("epm"), "select fdefinedconfig from t_eb_bizruleset where fmodel = 75 order by fid")) {
            rows.forEach(row -> configs.add(row.getString("fdefinedconfig")));
        }
        assertTrue(configs.toString(), configs.get(0).contains("\"shrekPageType\":0") && configs.get(1).equals("{\"shrekPageTypeConfig\":{\"shrekPageType\":1}}"));
    }

    @Test
    public void cancellingAReleaseShowsTheRulesUnreleased() throws Exception {
        String out = run("{'select':[7501,7502]},{'itemClick':['toolbarap','btn_cancel_release']}");
        assertTrue(out, out.contains("tip: 取消发布成功"));
        assertTrue(out, Jobs.record(out, "rows: ", "number=R1,").contains("status=0,"));
    }
}
