/*
 * Builds a new template approval type. The actions set its number, name and business model, tick
 * two templates in temp_tree, add them with btn_add and save. A run with T1 and T2 allocates both
 * rows and saves them. A run with T1 and T3 clashes with type A0, which already holds T3. The
 * allocation is then refused, and the empty scope makes the save fail.
 */
package kd.epm.eb.formplugin.approveType;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ApprovalTypeEditPluginNewTest {
    /** A new approval type of templates; the type A0 approves the template T3 already. */
    private static final String RUN =
        "{'kind':'form','plugin':'kd.epm.eb.formplugin.approveType.ApprovalTypeEditPluginNew','formId':'eb_approvaltypeentity','params':{'m"
            + "odel':9703},'fields':{'eb_approvaltypeentity':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel','dimlist':'ref:epm_dimens"
            + "ion','dimview':'ref:eb_dimensionview','usetemp':'bool','usedim':'bool','status':'bool','batsubmitrpt':'bool','cb_centralsplit':'bo"
            + "ol'}},'defaults':{'eb_approvaltypeentity':{'audittype':'0','usetemp':true,'usedim':false,'status':true}},'entries':{'entryentity_a"
            + "llocate':['allocatesign','tempnumber','tempname','temptype','entity_number','entity_name','entityrange'],'entryentity_relation':['"
            + "budgetorg','centralschema','validstatus','budgetorgview']},'controls':{'temp_tree':'kd.bos.form.control.TreeView','member_tree':'k"
            + "d.bos.form.control.TreeView','custom_tree':'kd.bos.form.control.TreeView','temp_search':'kd.bos.form.control.Search','member_searc"
            + "h':'kd.bos.form.control.Search','custom_search':'kd.bos.form.control.Search','search_central':'kd.bos.form.control.Search','label_"
            + "temp_all':'kd.bos.form.control.Label','label_temp_focus':'kd.bos.form.control.Label','entryentity_allocate':'kd.bos.form.control.E"
            + "ntryGrid'},'data':{'epm_model':[{'id':9703,'number':'M9703','name':'M9703','reporttype':'7'}],'eb_businessmodel':[{'id':970302,'nu"
            + "mber':'BM','name':'Biz','model':9703}],'eb_dataset':[{'id':970303,'model':9703,'number':'DS','name':'DS','businessmodel':970302}],"
            + "'eb_templateentity':[{'id':970341,'model':9703,'number':'T1','name':'Sales','dataset':970303},{'id':970342,'model':9703,'number':'"
            + "T2','name':'Costs','dataset':970303},{'id':970343,'model':9703,'number':'T3','name':'Staff','dataset':970303}],'eb_approvaltypeent"
            + "ity':[{'id':970391,'model':9703,'bizmodel':970302,'number':'A0','name':'Other','status':'1','versionstatus':'0','audit_type':'0','"
            + "curdataversion':0,'entryentity':[{'template':{'id':970343,'number':'T3'},'templatetype':'0','audittype':'0','dataversion':0}]}]},'"
            + "actions':'ACTIONS'}"
;
    /**
     * The token SECOND picks the second ticked template. RUN quotes 'ACTIONS' so the replacement
     * drops in this array unquoted.
     */
    private static final String ACTIONS = "[{'set':['number','A1']},{'set':['name','Sales approval']},{'set':['bizmodel',970302]},"
            + "{'treeNodeCheck':['temp_tree','970341',true]},{'treeNodeCheck':['temp_tree','SECOND',true]},{'click':'btn_add'},{'itemClick':['toolbarap','btn_save']}]";

    @Test
    public void allocatesTheTickedTemplatesAndSavesThemUnlessAnotherTypeHasOne() throws Exception {
        String out = Jobs.run(RUN.replace("'ACTIONS'", ACTIONS.replace("SECOND", "970342")));
        // All three templates of the business model's dataset appear under one root node.
        assertTrue(out, out.contains("state: temp_tree.nodes = [全部模板(0)[Sales(970341), Costs(970342), Staff(970343)]]"));
        // Each allocatesign is the template id followed by #0#, for example 970341#0# for T1 with
        // temptype 0.
        assertTrue(out, out.contains("entryentity_allocate=[{allocatesign=970341#0#, tempnumber=T1, tempname=Sales, temptype=0}, "
                + "{allocatesign=970342#0#, tempnumber=T2, tempname=Costs, temptype=0}]"));
        assertTrue(out, out.contains("success: 保存成功。"));
        assertTrue(out, out.contains("saved: eb_approvaltypeentity {entryentity=[{template=970341, templatetype=0, audittype=0, dataversion=0,")
                && out.contains("{template=970342, templatetype=0, audittype=0, dataversion=0,") && out.contains("number=A1, bizmodel=970302, model=9703, audit_type=0, status=true"));

        // 970343 is T3, which already appears in A0's entry.
        out = Jobs.run(RUN.replace("'ACTIONS'", ACTIONS.replace("SECOND", "970343")));
        assertTrue(out, out.contains("error: 分配失败，待分配的记录与审批类型【A0】中的已分配记录冲突，请检查。"));
        // T1 is rejected along with T3, so the entry is empty. Since status defaults to true, the
        // save fails on the empty-scope rule for an enabled type.
        assertTrue(out, out.contains("entryentity_allocate=[]") && out.contains("保存失败，启用的审批类型中，审批范围不允许为空。"));
        assertFalse(out, out.contains("saved:"));
    }
}
