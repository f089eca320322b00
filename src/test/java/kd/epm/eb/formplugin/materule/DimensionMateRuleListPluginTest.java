/*
 * Tests for deleting matching-rule groups from their list, reached through Jobs.behindGate. Each
 * case selects groups, clicks delete and answers Yes to the del confirmation. It then checks the
 * result message and which rows are deleted or remain. The groups differ by status, by the
 * isonlycheck flag, by bill and by the models of their cards, and these decide which deletes
 * succeed.
 */
package kd.epm.eb.formplugin.materule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimensionMateRuleListPluginTest {
    /** Behind the licence gate: modify wants one rule; of two deleted, the last enabled plain group of a bill stays (only unique-match groups would be left). */
    @Test
    public void deletingKeepsTheGroupThatRecordsTheActuals() throws Exception {
        // R1 and R3 share bill 501, and R3 is its unique-match group. R2 is disabled and belongs
        // to another bill. Modify is clicked with two rows selected, so the single-row check fires
        // before the delete.
        String out = Jobs.behindGate("{'kind':'list','plugin':'kd.epm.eb.formplugin.materule.DimensionMateRuleListPlugin',"
                + "'formId':'bos_list','billFormId':'eb_adddimmaterule','appId':'bgc','data':{'epm_model':[{'id':97004,'number':'M1','reporttype':'6'}],'eb_adddimmaterule':["
                + "{'id':1,'number':'R1','status':true,'isonlycheck':false,'bill':{'id':501,'number':'cas_paybill'},'cardentity':[{'id':11,'model':{'id':97004,'number':'M1'}}]},"
                + "{'id':2,'number':'R2','status':false,'isonlycheck':false,'bill':{'id':502,'number':'er_bill'},'cardentity':[{'id':12,'model':{'id':97004,'number':'M1'}}]},"
                + "{'id':3,'number':'R3','status':true,'isonlycheck':true,'bill':{'id':501,'number':'cas_paybill'},'cardentity':[{'id':13,'model':{'id':97004,'number':'M1'}}]}]},"
                + "'actions':[{'select':[1,2]},{'itemClick':['toolbarap','modify']},{'itemClick':['toolbarap','delet']},{'confirm':{'callBackId':'del','result':'Yes'}}]}",
                "eb_adddimmaterule");
        // These lines must be adjacent. Of the two selected, R2 succeeds and R1 fails with the
        // unique-match reason.
        assertTrue(out, out.contains("tip: 请选择一条记录进行修改。\nconfirm [del]: 是否删除选择的数据？ (YesNo)\n"
                + "message: 删除结果: 共2张条数据，成功1条，失败1条 / 唯一匹配规则组必须记录实际数，不允许删除规则组R1\n"));
        assertTrue(out, out.contains("deleted: eb_adddimmaterule 2\n"));
        // The refreshed list still shows R1 and R3, and R2 is gone.
        assertTrue(out, out.contains("rows: [{number=R1, ") && out.contains("}, {number=R3, ") && !out.contains("number=R2"));
    }

    /** R3, the bill's unique-match group, has a rule of a model the user may not work on: it stays, and so R1 stays beside it. */
    @Test
    public void thePlainGroupStaysWhenTheUniqueOneIsRefused() throws Exception {
        // Card 14 of R3 is the only card outside model 97004; it lies in model 97005.
        String out = Jobs.behindGate("{'kind':'list','plugin':'kd.epm.eb.formplugin.materule.DimensionMateRuleListPlugin','formId':'bos_list','billFormId':'eb_adddimmaterule',"
                + "'appId':'bgc','data':{'epm_model':[{'id':97004,'number':'M1','reporttype':'6'},{'id':97005,'number':'M2','reporttype':'1'}],'eb_adddimmaterule':["
                + "{'id':1,'number':'R1','status':true,'isonlycheck':false,'bill':{'id':501,'number':'cas_paybill'},'cardentity':[{'id':11,'model':{'id':97004,'number':'M1'}}]},"
                + "{'id':3,'number':'R3','status':true,'isonlycheck':true,'bill':{'id':501,'number':'cas_paybill'},'cardentity':[{'id':13,'model':{'id':97004,'number':'M1'}},"
                + "{'id':14,'model':{'id':97005,'number':'M2'}}]}]},"
                + "'actions':[{'select':[1,3]},{'itemClick':['toolbarap','delet']},{'confirm':{'callBackId':'del','result':'Yes'}}]}", "eb_adddimmaterule");
        // Both selected groups fail. R3's permission reason comes first, then R1's unique-match
        // reason, separated by a newline.
        assertTrue(out, out.contains("共2张条数据，成功0条，失败2条 / 部分匹配规则无操作权限，不允许删除规则组R3，请先删除匹配规则\n唯一匹配规则组必须记录实际数，不允许删除规则组R1"));
        // With both refused, no deletion is recorded at all.
        assertFalse(out, out.contains("deleted:"));
    }
}
