/*
 * Runs the approval bill manage list with three bills of one model, selects some and clicks the
 * submit toolbar item. When both selected bills have a report entry, the submit operation runs on
 * them with fromApprove=true and reports success. When bill 3, whose entry list is empty, is
 * selected, a tip naming it is shown and no submit operation runs.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ApproveBillListManagePluginTest {
    /**
     * The token SELECTED is replaced per run with the ids for the select action. Bills 1 and 2
     * each reference a report process of status 1, and bill 3 references none.
     */
    private static final String RUN = "{'kind':'list','plugin':'kd.epm.eb.formplugin.approveBill.ApproveBillListManagePlugin','formId':'eb_approvebilllist',"
            + "'billFormId':'eb_approvebill','data':{'eb_approvebill':[{'id':1,'billno':'AB1','modelid':97301,'entryentity':[{'id':11,'reportprocess':31}]},"
            + "{'id':2,'billno':'AB2','modelid':97301,'entryentity':[{'id':12,'reportprocess':32}]},{'id':3,'billno':'AB3','modelid':97301,'entryentity':[]}],"
            + "'eb_reportprocess':[{'id':31,'status':'1'},{'id':32,'status':'1'}]},'actions':[{'select':SELECTED},{'itemClick':['toolbarap','btn_submit']}]}";

    @Test
    public void submitsTheSelectedBills() throws Exception {
        String out = Jobs.run(RUN.replace("SELECTED", "[1,2]"));
        assertTrue(out, out.contains("operation: submit eb_approvebill [1, 2] {fromApprove=true}"));
        assertTrue(out, out.contains("success: 提交成功。"));
        // A bill without a report to submit stops the submit.
        out = Jobs.run(RUN.replace("SELECTED", "[1,3]"));
        assertTrue(out, out.contains("tip: 提交失败，审批单AB3中不存在未提交的报表，请检查单据。"));
        // The check happens before the operation, so not even bill 1 is submitted.
        assertFalse(out, out.contains("operation: submit"));
    }
}
