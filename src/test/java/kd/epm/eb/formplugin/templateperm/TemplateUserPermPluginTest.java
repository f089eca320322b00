/*
 * Checks TemplateUserPermPlugin, which allocates budget templates to users and optionally to orgs.
 * Each test declares the form's controls, grid entries and reference fields, then a model 8801
 * with a user permission, one template catalog, its templates and users. It replays a template
 * tree click, the user picker's closed callback, optionally the org picker's, and the allocate
 * button, then matches tips and saved eb_templateuser_entity records.
 */
package kd.epm.eb.formplugin.templateperm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class TemplateUserPermPluginTest {
    @Test
    public void allocatesTheChosenTemplateToTheChosenUsersOnce() throws Exception {
        // Allocate is pressed three times: first before any template is chosen, then after picking
        // T1 (8821) and users 8831 and 8832, then again with nothing changed.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin','formId':'eb_templateuserperm',"
                + "'controls':{'billlistap':'kd.bos.list.BillList','tree_template':'kd.bos.form.control.TreeView',"
                + "'entity_user':'kd.bos.form.control.EntryGrid','entity_entity':'kd.bos.form.control.EntryGrid','searchap':'kd.bos.form.control.Search'},"
                + "'entries':{'entity_user':['selectuser','usertype']},"
                + "'fields':{'eb_templateuserperm':{'model':'ref:epm_model','selectuser':'ref:bos_user'}},"
                + "'data':{'epm_model':[{'id':8801,'number':'M1','name':'Model 1','reporttype':'2'}],"
                + "'epm_modelperm':[{'id':8802,'model':8801,'modelpermentry':[{'id':8803,'etype':'user','eusers':1}]}],"
                + "'eb_templatecatalog':[{'id':8811,'model':8801,'number':'C1','name':'Cat','parent':0}],"
                + "'eb_templateentity':[{'id':8821,'model':8801,'number':'T1','name':'Sales','templatecatalog':8811},"
                + "{'id':8822,'model':8801,'number':'T2','name':'Cost','templatecatalog':8811}],"
                + "'bos_user':[{'id':8831,'number':'u1','name':'Ann'},{'id':8832,'number':'u2','name':'Bob'}]},"
                + "'actions':[{'click':'btn_allocate'},{'treeNodeClick':['tree_template','8821']},{'click':'btn_select_user'},"
                + "{'closed':{'actionId':'addBaseUser','selected':[8831,8832]}},{'click':'btn_allocate'},{'click':'btn_allocate'}]}");
        // The tree puts catalog 8811 under a root node, holding T1 and T2 labelled "number
        // name(id)".
        assertTrue(out, out.contains("state: tree_template.nodes = [模板分类()[预算模板(8811)[T1 Sales(8821), T2 Cost(8822)]]]"));
        // The three clicks give, in order, the missing-template tip, success, and the no-change
        // tip, so the third click saves nothing new.
        assertTrue(out, out.contains("tip: 请选择要分配的模板。\nsuccess: 分配成功。\ntip: 数据没有变化，无需保存。"));
        // Without orgs each user record has entityid 0 and usertype user.
        assertTrue(out, out.contains("saved: eb_templateuser_entity {templatetype=budget, templateid=8821, usertype=user, userid=8831, modelid=8801, entityid=0,"));
        // The sign key joins 8821, 8832, 0 and 0 with "!", here for user Bob (8832).
        assertTrue(out, out.contains("sign_key=8821!8832!0!0"));
    }

    @Test
    public void allocatesTheTemplateForTheOrgsJustChosen() throws Exception {
        // Adds the org grid and its references. The select_entity callback returns orgs 8841 and
        // 8842 in view 8852, with scope 10 and not excluded.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.templateperm.TemplateUserPermPlugin','formId':'eb_templateuserperm',"
                + "'controls':{'billlistap':'kd.bos.list.BillList','tree_template':'kd.bos.form.control.TreeView',"
                + "'entity_user':'kd.bos.form.control.EntryGrid','entity_entity':'kd.bos.form.control.EntryGrid','searchap':'kd.bos.form.control.Search'},"
                + "'entries':{'entity_user':['selectuser','usertype'],'entity_entity':['entitytype','selectentity','selectentityrange','isexclude','view','viewgroup']},"
                + "'fields':{'eb_templateuserperm':{'model':'ref:epm_model','selectuser':'ref:bos_user','selectentity':'ref:epm_entitymembertree',"
                + "'view':'ref:eb_dimensionview','viewgroup':'ref:eb_dimensionview_group'}},"
                + "'data':{'epm_model':[{'id':8801,'number':'M1','name':'Model 1','reporttype':'2'}],"
                + "'epm_modelperm':[{'id':8802,'model':8801,'modelpermentry':[{'id':8803,'etype':'user','eusers':1}]}],"
                + "'eb_templatecatalog':[{'id':8811,'model':8801,'number':'C1','name':'Cat','parent':0}],"
                + "'eb_templateentity':[{'id':8821,'model':8801,'number':'T1','name':'Sales','templatecatalog':8811}],"
                + "'bos_user':[{'id':8831,'number':'u1','name':'Ann'}],"
                + "'epm_entitymembertree':[{'id':8841,'model':8801,'number':'E1','name':'Org 1'},{'id':8842,'model':8801,'number':'E2','name':'Org 2'}],"
                + "'eb_dimensionview_group':[{'id':8851,'model':8801,'number':'G1','name':'G1'}],"
                + "'eb_dimensionview':[{'id':8852,'model':8801,'number':'V1','name':'V1','viewgroup':8851}]},"
                + "'actions':[{'treeNodeClick':['tree_template','8821']},{'click':'btn_select_user'},{'closed':{'actionId':'addBaseUser','selected':[8831]}},"
                + "{'closed':{'actionId':'select_entity','rows':[{'mid':8841,'viewid':8852,'scope':'10','exclude':'false'},"
                + "{'mid':8842,'viewid':8852,'scope':'10','exclude':'false'}]}},{'click':'btn_allocate'}]}");
        // Only one user was chosen, and one record is saved for each chosen org: 8841 and 8842.
        assertTrue(out, out.contains("userid=8831, modelid=8801, entityid=8841,") && out.contains("userid=8831, modelid=8801, entityid=8842,"));
    }
}
