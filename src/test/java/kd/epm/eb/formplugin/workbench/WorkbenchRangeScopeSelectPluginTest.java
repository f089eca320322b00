/*
 * Runs the range-scope select form twice through Jobs.run on one fixture and checks the text log
 * it returns. Each run replaces RUN's ACTIONS placeholder with its own actions, which end with a
 * comma because they sit just before the final btn_ok click. The first run narrows the list by a
 * period and returns a choice. The second lists both task lists, chooses none, and expects a tip
 * with nothing returned.
 */
package kd.epm.eb.formplugin.workbench;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class WorkbenchRangeScopeSelectPluginTest {
    /**
     * Model 9991 has two eb_tasklist records, 9991000000061 for FY2026 and 9991000000062 for
     * FY2027, which share their version, data type, business model and org view, so only the
     * period tells them apart.
     */
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.workbench.WorkbenchRangeScopeSelectPlugin','formId':'eb_workbenchrangescope','params"
            + "':{'model':9991},'pages':{'tabap':['tab1','tab2','tab3']},'controls':{'entryentity':'kd.bos.form.control.EntryGrid','lefttree1':'k"
            + "d.bos.form.control.TreeView','lefttree2':'kd.bos.form.control.TreeView','lefttree3':'kd.bos.form.control.TreeView','lab1':'kd.bos."
            + "form.control.Label','lab2':'kd.bos.form.control.Label','lab3':'kd.bos.form.control.Label'},'entries':{'entryentity':['rangedatatyp"
            + "e','rangeversion','rangeperiod','rangeorgview','rangebizmodel']},'fields':{'eb_workbenchrangescope':{'selperiod':'ref:epm_periodme"
            + "mbertree','selversion':'ref:epm_versionmembertree','seldatatype':'ref:epm_datatypemembertree','rangeperiod':'ref:epm_periodmembert"
            + "ree','rangeversion':'ref:epm_versionmembertree','rangedatatype':'ref:epm_datatypemembertree','rangeorgview':'ref:eb_dimensionview'"
            + ",'rangebizmodel':'ref:eb_businessmodel'}},'data':{'epm_model':[{'id':9991,'number':'M999'}],'eb_param':[{'id':99900,'model':9991,'"
            + "number':'workbenchdimsort','value':'{\\\"BudgetPeriod\\\":\\\"\\\",\\\"Version\\\":\\\"\\\",\\\"DataType\\\":\\\"\\\"}'}],'epm_dim"
            + "ension':[{'id':99901,'model':9991,'number':'BudgetPeriod','name':'期间','membermodel':'epm_periodmembertree'},{'id':99902,'model':99"
            + "91,'number':'Version','name':'版本','membermodel':'epm_versionmembertree'},{'id':99903,'model':9991,'number':'DataType','name':'数据类型"
            + "','membermodel':'epm_datatypemembertree'}],'epm_periodmembertree':[{'id':99910,'model':9991,'dimension':99901,'number':'BudgetPeri"
            + "od','name':'期间'},{'id':9991000000011,'model':9991,'dimension':99901,'number':'FY2026','name':'2026','parent':99910,'isleaf':true},"
            + "{'id':9991000000012,'model':9991,'dimension':99901,'number':'FY2027','name':'2027','parent':99910,'isleaf':true}],'epm_versionmemb"
            + "ertree':[{'id':99920,'model':9991,'dimension':99902,'number':'Version','name':'版本'},{'id':9991000000021,'model':9991,'dimension':9"
            + "9902,'number':'V1','name':'Plan','parent':99920,'isleaf':true}],'epm_datatypemembertree':[{'id':99930,'model':9991,'dimension':999"
            + "03,'number':'DataType','name':'数据类型'},{'id':9991000000031,'model':9991,'dimension':99903,'number':'Budget','name':'Budget','parent"
            + "':99930,'isleaf':true}],'eb_businessmodel':[{'id':9991000000041,'number':'B1','name':'Biz'}],'eb_dimensionview':[{'id':99910000000"
            + "51,'number':'OV','name':'Org view'}],'eb_tasklist':[{'id':9991000000061,'model':9991,'year':9991000000011,'version':9991000000021,"
            + "'datatype':9991000000031,'bizmodel':9991000000041,'orgview':9991000000051,'modifydate':'2026-01-01'},{'id':9991000000062,'model':9"
            + "991,'year':9991000000012,'version':9991000000021,'datatype':9991000000031,'bizmodel':9991000000041,'orgview':9991000000051,'modify"
            + "date':'2026-02-01'}]},'actions':[ACTIONS{'click':'btn_ok'}]}";

    @Test
    public void offersTheRangesOfTheTaskPackagesAndReturnsTheChosenOne() throws Exception {
        // Clicks FY2026 in the period tree, then selects row 0 and confirms.
        String out = Jobs.run(RUN.replace("ACTIONS", "{'treeNodeClick':['lefttree1','9991000000011']},{'selectRows':['entryentity',[0]]},"));
        // The whole log is each assertion's message, so a failure shows what the run did.
        assertTrue(out, out.contains("state: tab1.text = 预算期间") && out.contains("state: tab3.text = 数据类型"));
        // The period chosen in the tree leaves its range only.
        assertTrue(out, out.contains("state: lab1.text = 2026"));
        // Row 0 is FY2026's task list, so the returned map holds its ranges and only its id in
        // tasklistids.
        assertTrue(out, out.contains("returned: {rangedatatype=9991000000031, rangeperiod=9991000000011, rangeorgview=9991000000051, tasklistids=[9991000000061], "
                + "rangebizmodel=9991000000041, rangeversion=9991000000021}"));
        // With no tree click both periods stay listed, and an empty selection then reaches btn_ok.
        out = Jobs.run(RUN.replace("ACTIONS", "{'selectRows':['entryentity',[]]},"));
        assertTrue(out, out.contains("rangeperiod={number=FY2027") && out.contains("rangeperiod={number=FY2026"));
        assertTrue(out, out.contains("tip: 请选择数据。"));
        // With no row chosen the tip is shown and nothing is returned.
        assertFalse(out, out.contains("returned:"));
    }
}
