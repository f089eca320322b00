package kd.epm.eb.formplugin.paramter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.formplugin.Jobs;

public class ParamterControlPluginTest {
    /** Behind the licence gate: the first bill's organisations with their stored flags; a flag ticked on a group goes to its members, saved. */
    private static String run(String actions) throws Exception {
        return run(actions, true);
    }

    private static String run(String actions, boolean fullLoad) throws Exception {
        return Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.paramter.ParamterControlPlugin','formId':'eb_parametercontrolset','appId':'bgc',"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','treeentryentity':'kd.bos.form.control.TreeEntryGrid','searchap':'kd.bos.form.control.Search','searchap1':'kd.bos.form.control.Search'},"
                + "'entries':{'treeentryentity':['showebbalance','showcheckmempermission','showbeyondmessage']},"
                + "'sql':['create table t_eb_param (fid bigint, fnumber varchar(50), fvalue varchar(50))','insert into t_eb_param values (1,\\u0027PARAMETER_CONTROL_FULL_LOAD\\u0027,\\u0027" + fullLoad + "\\u0027)',"
                + "'create table t_eb_startparamter (fid bigint, fbillid bigint, forgid bigint, forgnumber varchar(50), flongnumber varchar(200), fshowebbalance boolean, fshowcheckmempermission boolean, fshowbeyondmessage boolean)',"
                + "'insert into t_eb_startparamter values (1,501,101,\\u0027O1\\u0027,\\u0027O1\\u0027,false,false,false),(2,501,102,\\u0027O2\\u0027,\\u0027O1!O2\\u0027,false,false,false),(3,502,103,\\u0027O3\\u0027,\\u0027O1!O3\\u0027,false,false,false)'],"
                + "'data':{'eb_bill':[{'id':501,'name':'付款单','number':'cas_paybill','bizapp':{'id':9,'name':'出纳'}},{'id':502,'name':'费用报销单','number':'er_dailyreimbursebill','bizapp':{'id':9,'name':'出纳'}}],"
                + "'bos_org_structure':[{'id':1,'org':{'id':101,'name':'集团','number':'O1'},'longnumber':'O1','isleaf':false,'parent':0},"
                + "{'id':2,'org':{'id':102,'name':'华东','number':'O2'},'longnumber':'O1!O2','isleaf':true,'parent':101},{'id':3,'org':{'id':103,'name':'华南','number':'O3'},'longnumber':'O1!O3','isleaf':true,'parent':101}],"
                + "'eb_controlparameter':[{'id':71,'bill':501,'org':103,'orgnumber':'O3','showebbalance':false,'showcheckmempermission':true,'showbeyondmessage':true}]},"
                + "'actions':[" + actions + "]}", "eb_parametercontrolset");
    }

    @Test
    public void aFlagTickedOnAGroupIsSavedForItsMembers() throws Exception {
        String out = run("{'selectRows':['treeentryentity',[1]]},{'set':['showebbalance',true,1]}");
        assertTrue(out, out.contains("state: treeviewap.nodes = [单据(0)[出纳(9)[付款单(501), 费用报销单(502)]]]\nstate: treeviewap.focus = 501"));
        assertTrue(out, out.contains("orgnumber=O2, longnumber=O1!O2, parent=101, billname=付款单, showebbalance=true, showcheckmempermission=false")
                && out.contains("orgnumber=O3, longnumber=O1!O3, parent=101, billname=付款单, showebbalance=true, showcheckmempermission=true, showbeyondmessage=true"));
        assertTrue(out, out.contains("saved: eb_controlparameter {orgnumber=O1, isinfluential=false, creator=1, longnumber=O1, bill=501, showebbalance=true,"));
        List<Object> ticked = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("epm"), "select forgid from t_eb_startparamter where fshowebbalance order by forgid")) {
            ds.forEach(r -> ticked.add(r.get(0)));
        }
        assertEquals("[101, 102]", ticked.toString());
    }

    @Test
    public void theOrganisationSearchFindsAnOrganisationByItsNumber() throws Exception {
        String out = run("{'search':['searchap1','o3']}");
        assertTrue(out, !out.contains("tip: 未找到匹配的组织。"));
        // a tree loaded level by level loads the levels above the organisation found by its number first
        out = run("{'search':['searchap1','3']}", false);
        assertTrue(out, !out.contains("tip: 未找到匹配的组织。") && out.contains("orgnumber=O3"));
    }

    @Test
    public void theMessageButtonOpensTheMessagesOfABillNotOfAnApplication() throws Exception {
        String out = run("{'treeNodeClick':['treeviewap','9']},{'itemClick':['toolbarap','controlmessage']},"
                + "{'treeNodeClick':['treeviewap','502']},{'itemClick':['toolbarap','controlmessage']}");
        assertTrue(out, out.contains("tip: 请选择业务单据设置提示消息。"));
        assertTrue(out, out.contains("opened: bgc_controlmessage_set [Modal, callback controlmessage") && out.contains("{bill=502}"));
    }
}
