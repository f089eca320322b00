/*
 * Tests the list of control dimension settings. A hidden delete (dete_hide) removes the selected
 * row after a confirmation. A normal delete (tbldel) deletes settings one by one, and refuses any
 * setting whose business model a dimension match rule uses.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgmControldinemsionListPluginTest {
    @Test
    public void listsTheAppsModelsRowsAndHiddenDeleteRemovesTheSelectedOne() throws Exception {
        // Model 9920 has report type 3, and its row CD3 does not appear in the rows printed after
        // the delete.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.control.BgmControldinemsionListPlugin','formId':'bos_list',"
                + "'appId':'eb','billFormId':'eb_bgmcontroldimension',"
                + "'data':{'epm_model':[{'id':9910,'number':'M9910','reporttype':'1'},{'id':9920,'number':'M9920','reporttype':'3'}],"
                + "'eb_bgmcontroldimension':[{'id':99101,'number':'CD1','model':{'id':9910}},{'id':99102,'number':'CD2','model':{'id':9910}},"
                + "{'id':99201,'number':'CD3','model':{'id':9920}}]},"
                + "'controls':{'toolbarap':'kd.bos.form.control.Toolbar'},"
                + "'actions':[{'select':[99101]},{'itemClick':['toolbarap','dete_hide']},{'confirm':{'callBackId':'delete','result':'Yes'}}]}");
        // The delete first asks for confirmation under the callback id delete, and the Yes result
        // carries on.
        assertTrue(out, out.contains("confirm [delete]: 是否删除选择的数据。"));
        assertTrue(out, out.contains("success: 删除成功。") && out.contains("deleted: eb_bgmcontroldimension 99101"));
        // Only CD2 is left in the list.
        assertTrue(out, out.contains("rows: [{number=CD2, model={id=9910}, id=99102}]"));
    }

    @Test
    public void aSettingWhoseBusinessModelAMatchRuleUsesIsNotDeleted() throws Exception {
        // the match rule's cards (entryentity) hold their business models in their rows (subentryentity)
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.control.BgmControldinemsionListPlugin','formId':'bos_list',"
                + "'appId':'eb','billFormId':'eb_bgmcontroldimension',"
                + "'data':{'epm_model':[{'id':9920,'number':'M9920','shownumber':'M9920','name':'体系二','reporttype':'3'}],"
                + "'eb_bgmcontroldimension':[{'id':99201,'number':'CD3','model':{'id':9920},'businessmodel':{'id':9921,'number':'BM1','name':'费用'}},"
                + "{'id':99202,'number':'CD4','model':{'id':9920},'businessmodel':{'id':9923,'number':'BM3','name':'收入'}}],"
                + "'eb_dimmaterule':[{'id':9931,'entryentity':[{'subentryentity':[{'bussmodel':9922}]},{'subentryentity':[{'bussmodel':9921}]}]}]},"
                + "'fields':{'eb_bgmcontroldimension':{'model':'ref:epm_model'}},'controls':{'toolbarap':'kd.bos.form.control.Toolbar'},"
                + "'actions':[{'select':[99201,99202]},{'itemClick':['toolbarap','tbldel']},{'confirm':{'callBackId':'delete','result':'Yes'}}]}");
        // Business model 9921 appears in a subentry row of match rule 9931, so CD3 fails. CD4's
        // 9923 appears in no rule, so it is deleted. The message counts the 2 selected settings, 1
        // success and 1 failure, and names the model and business model that block the delete.
        assertTrue(out, out.contains("message: 删除结果: 共2张单据，成功1条，失败1条 / 体系“体系二”业务模型“费用”已设置维度匹配规则，无法删除控制维度设置。"));
        // The failed setting stays, and only the one that passed is deleted.
        assertTrue(out, out.contains("deleted: eb_bgmcontroldimension 99202") && !out.contains("deleted: eb_bgmcontroldimension 99201"));
    }
}
