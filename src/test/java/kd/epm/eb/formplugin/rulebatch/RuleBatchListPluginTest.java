/*
 * Runs the rule batch list plugin for model 47000000001 and presses delete on the selected
 * batches. The list shows only that model's batches. A delete asks for confirmation in an
 * eb_dynamic_alert dialog, and the btnok answer removes the batch and its member quotes of
 * resource 5. The sql entries seed a business rule set, number 4702, that refers to batch 47012,
 * so a selection that includes that batch is refused without asking.
 */
package kd.epm.eb.formplugin.rulebatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleBatchListPluginTest {
    private static String delete(String selected) throws Exception {
        return delete(selected, "");
    }

    /**
     * The answer, when given, is appended to the actions as the dialog's closed event.
     */
    private static String delete(String selected, String answer) throws Exception {
        // The page context is a JSON string passed as a param, and it supplies the model id used
        // to filter the list.
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.rulebatch.RuleBatchListPlugin','formId':'eb_rulebatchlist',"
                + "'billFormId':'eb_rulebatch',"
                + "'params':{'kd.epm.eb.formplugin.rulebatch.RuleBatchListPageContextPojo':'{\\'modelIdLong\\':47000000001}'},"
                + "'data':{'eb_rulebatch':[{'id':47011,'number':'RB1','model':47000000001},{'id':47012,'number':'RB2','model':47000000001},"
                + "{'id':47013,'number':'RBX','model':47000000002}],"
                + "'eb_member_quote':[{'id':47031,'resource':5,'resourceid':47011,'memberid':1},{'id':47032,'resource':5,'resourceid':47012,'memberid':1},"
                + "{'id':47033,'resource':2,'resourceid':47011,'memberid':1}]},"
                + "'sql':['create table if not exists t_eb_bizruleset (fid bigint, fnumber varchar(50), frulebatch bigint, fmodel bigint,"
                + " fbizctrlrangeid bigint)','delete from t_eb_bizruleset where fid = 47021',"
                + "'insert into t_eb_bizruleset (fid, fnumber, frulebatch, fmodel) values (47021, 4702, 47012, 47000000001)'],"
                + "'actions':[{'select':[" + selected + "]},{'itemClick':['toolbarap','btn_delete']}" + answer + "]}");
    }

    @Test
    public void listsTheModelsBatchesAndAsksBeforeDeleting() throws Exception {
        String out = delete("47011");
        // RBX belongs to model 47000000002 and must not be listed; RB2 is listed before RB1.
        assertTrue(out, out.contains("rows: [{number=RB2, model=47000000001, id=47012}, {number=RB1, model=47000000001, id=47011}]"));
        // The dialog is modal, titled 操作确认, and calls back under the btn_delete action id.
        assertTrue(out, out.contains("opened: eb_dynamic_alert [Modal, caption 操作确认, callback btn_delete"));
        assertTrue(out, out.contains("\"titleString\":\"确定是否删除？\""));
    }

    @Test
    public void confirmedDeleteRemovesTheBatchAndItsMemberQuotes() throws Exception {
        // The dialog returns JSON with typeString btnok, which is the confirming answer.
        String out = delete("47011", ",{'closed':{'actionId':'btn_delete','returnData':'{\\'typeString\\':\\'btnok\\'}'}}");
        // After the delete the list reloads without RB1. Of the three quotes, only 47031 has both
        // resourceid 47011 and resource 5.
        assertTrue(out, out.contains("rows: [{number=RB2, model=47000000001, id=47012}]") && out.contains("success: 删除成功"));
        // The batch's member quotes go through the application's MemberQuoteService; the other ones stay.
        assertTrue(out, out.endsWith("deleted: eb_rulebatch 47011\ndeleted: eb_member_quote 47031\n"));
    }

    @Test
    public void batchUsedByABusinessRuleIsRefusedWithoutAsking() throws Exception {
        // Batch 47012 is referenced by rule set 4702, so the whole delete is refused, including
        // the delete of 47011, and the message names that rule set's number.
        String out = delete("47011, 47012");
        assertTrue(out, out.contains("规则批次已被业务规则引用，不能删除：4702"));
        assertFalse(out, out.contains("eb_dynamic_alert"));
        assertFalse(out, out.contains("deleted:"));
    }
}
