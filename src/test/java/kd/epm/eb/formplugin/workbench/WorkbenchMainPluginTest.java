package kd.epm.eb.formplugin.workbench;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class WorkbenchMainPluginTest {
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.workbench.WorkbenchMainPlugin','formId':'bgm_workbench_main','params':PARAMS,'cont"
            + "rols':{'orgtree':'kd.bos.form.control.TreeView','tabap':'kd.bos.form.container.Tab','searchap':'kd.bos.form.control.Search','billl"
            + "ist_entity':'kd.bos.form.control.EntryGrid','filtercontainerap':'kd.bos.filter.FilterContainer','flexdim':'kd.bos.form.container.C"
            + "ontainer','modellabel':'kd.bos.form.control.Label'},'fields':{'bgm_workbench_main':{'model':'ref:epm_model','rangeperiod':'ref:epm"
            + "_periodmembertree','rangeversion':'ref:epm_versionmembertree','rangedatatype':'ref:epm_datatypemembertree','rangeorgview':'ref:eb_"
            + "dimensionview','rangebizmodel':'ref:eb_businessmodel','taskonly':'bool'}},'data':{'epm_model':[{'id':9992,'number':'M999','name':'"
            + "Plan'}],'epm_dimension':[{'id':99805,'model':9992,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree','dseq':0},{'i"
            + "d':99801,'model':9992,'number':'BudgetPeriod','name':'期间','membermodel':'epm_periodmembertree'},{'id':99802,'model':9992,'number':"
            + "'Version','name':'版本','membermodel':'epm_versionmembertree'},{'id':99803,'model':9992,'number':'DataType','name':'数据类型','membermod"
            + "el':'epm_datatypemembertree'}],'epm_periodmembertree':[{'id':99810,'model':9992,'dimension':99801,'number':'BudgetPeriod','name':'"
            + "期间'},{'id':9992000000011,'model':9992,'dimension':99801,'number':'FY2026','name':'2026','parent':99810,'isleaf':true},{'id':999200"
            + "0000012,'model':9992,'dimension':99801,'number':'FY2027','name':'2027','parent':99810,'isleaf':true}],'epm_versionmembertree':[{'i"
            + "d':99820,'model':9992,'dimension':99802,'number':'Version','name':'版本'},{'id':9992000000021,'model':9992,'dimension':99802,'number"
            + "':'V1','name':'Plan','parent':99820,'isleaf':true}],'epm_datatypemembertree':[{'id':99830,'model':9992,'dimension':99803,'number':"
            + "'DataType','name':'数据类型'},{'id':9992000000031,'model':9992,'dimension':99803,'number':'Budget','name':'Budget','parent':99830,'isl"
            + "eaf':true}],'eb_businessmodel':[{'id':9992000000041,'number':'B1','name':'Biz'}],'eb_dimensionview':[{'id':9992000000051,'number':"
            + "'OV','name':'Org view'}],'eb_tasklist':[{'id':9992000000061,'model':9992,'year':9992000000011,'version':9992000000021,'datatype':9"
            + "992000000031,'bizmodel':9992000000041,'orgview':9992000000051,'modifydate':'2026-01-01'},{'id':9992000000062,'model':9992,'year':9"
            + "992000000012,'version':9992000000021,'datatype':9992000000031,'bizmodel':9992000000041,'orgview':9992000000051,'modifydate':'2026-"
            + "02-01'}],'epm_entitymembertree':[{'id':9992000000071,'model':9992,'dimension':99805,'number':'E1','name':'East','isleaf':true},{'i"
            + "d':9992000000072,'model':9992,'dimension':99805,'number':'E2','name':'West','isleaf':true}],'eb_templateentity':[{'id':99920000000"
            + "81,'number':'TP1','name':'Cost','model':9992}],'eb_reportprocess':[{'id':9992000000091,'model':9992,'template':{'id':9992000000081"
            + ",'number':'TP1','name':'Cost','dataset':{'id':99840,'businessmodel':9992000000041}},'entity':{'id':9992000000071,'number':'E1','name':'East'},'period':9992000000012,'version':99920000"
            + "00021,'datatype':9992000000031,'status':'1','processtype':'task'},{'id':9992000000092,'model':9992,'template':{'id':9992000000081,"
            + "'number':'TP1','name':'Cost','dataset':{'id':99840,'businessmodel':9992000000041}},'entity':{'id':9992000000072,'number':'E2','name':'West'},'period':9992000000012,'version':999200000"
            + "0021,'datatype':9992000000031,'status':'3','processtype':'task'}]},'actions':[{'treeNodeClick':['orgtree','9992000000072']}],'page"
            + "s':{'tabap':['all','uncommit','commit','approving','approved','reject']}}";

    @Test
    public void opensOnTheLatestRangeAndListsTheReportsOfTheClickedOrganization() throws Exception {
        String out = Jobs.behindGate(RUN.replace("PARAMS", "{'model':9992}"), "bgm_workbench_main");
        // The range of the task package modified last, kept as the user's choice.
        assertTrue(out, out.contains("f7_budgetperiod=2027") && out.contains("f7_version=Plan") && out.contains("f7_datatype=Budget"));
        assertTrue(out, out.contains("wholeselect={\"rangedatatype\":9992000000031,\"rangeperiod\":9992000000012,"));
        assertTrue(out, out.contains("state: orgtree.focus = 9992000000071"));
        assertTrue(out, out.contains("billlist_entity=[{process=9992000000092, approvebill=null, reportnumber=TP1, reportname=Cost, entityname=West, reportstatus=3"));
        assertFalse(out, out.contains("process=9992000000091"));

        // East's report is of another business model than the range's: West alone is at the top.
        out = Jobs.behindGate(RUN.replace("PARAMS", "{'model':9992}").replaceFirst("'businessmodel':9992000000041", "'businessmodel':9992000000042"),
                "bgm_workbench_main");
        assertTrue(out, out.contains("state: orgtree.focus = 9992000000072") && !out.contains("orgtree.focus = 9992000000071"));
    }

    @Test
    public void committingAnOrganizationWithoutTheLockParameterAsksToConfirm() throws Exception {
        // The model sets no BG011 (data lock): East's unprepared report is still offered for commit.
        String out = Jobs.behindGate(RUN.replace("PARAMS", "{'model':9992}").replace("{'treeNodeClick':['orgtree','9992000000072']}",
                "{'itemClick':['toolbarap','btn_commit_org']}"), "bgm_workbench_main");
        assertTrue(out, out.contains("确定批量提交组织“East”及下级组织所有未提交的预算表（其中期间为“2027”、版本为“Plan”、数据类型为“Budget”）？"));
    }

    @Test
    public void twoValuesOfAVariableInTheRangeLeaveTheTreeAndTheListEmpty() throws Exception {
        // Two scheme assignments of the range give the period variable FY2026 and FY2027.
        String assign = "{'id':%d,'model':9992,'year':9992000000012,'version':9992000000021,'datatype':9992000000031,'bizmodel':9992000000041,"
                + "'scheme':{'id':99850,'orgview':9992000000051},'modifydate':'2026-01-15'}";
        String out = Jobs.behindGate(RUN.replace("PARAMS", "{'model':9992}").replace("}]},'actions':[{'treeNodeClick':['orgtree','9992000000072']}]", "}],'eb_schemeassign':[" + String.format(assign, 99851)
                + "," + String.format(assign, 99852) + "],'eb_periodvariable':[{'id':99860,'model':9992,'number':'CurYear','name':'当年'}]},"
                + "'sql':['create table t_eb_schemevariable (fid bigint, fvariablenumber bigint, fdimension bigint, fvariablejsontext varchar(99))',"
                + "'insert into t_eb_schemevariable values (99851,99860,99801,\\u0027{\\'number\\':\\'FY2026\\'}\\u0027),(99852,99860,99801,\\u0027{\\'number\\':\\'FY2027\\'}\\u0027)'],'actions':[]"),
                "bgm_workbench_main");
        assertTrue(out, out.contains("error: 相同期间、版本、数据类型的任务包或下达方案存在同一变量多种赋值，请检查。"));
        // No organisation is shown, and no report.
        assertTrue(out, out.contains("billlist_entity=[]") && !out.contains("orgtree.focus"));
    }
}
