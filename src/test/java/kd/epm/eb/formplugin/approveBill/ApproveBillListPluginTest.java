/*
 * Runs the approval bill list plugin over three bills of model 97303 and checks its submit and its
 * list filters. In RUN, AB1 and AB2 each carry one report process in status 1, and AB3 has none.
 * The submit test replaces SELECTED with the ids to pick. The list tests add a model, filters and
 * handlers to RUN and drop its actions.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ApproveBillListPluginTest {
    /**
     * SELECTED is left unquoted so that replacing it with a JSON array, or removing the whole
     * actions text, keeps the job valid.
     */
    private static final String RUN = "{'kind':'list','plugin':'kd.epm.eb.formplugin.approveBill.ApproveBillListPlugin','formId':'eb_approvebilllist',"
            + "'billFormId':'eb_approvebill','controls':{'tabap':'kd.bos.form.container.Tab'},'operations':{'submit':'submit'},"
            + "'data':{'eb_approvebill':[{'id':1,'billno':'AB1','modelid':97303,'entryentity':[{'id':11,'reportprocess':31}]},"
            + "{'id':2,'billno':'AB2','modelid':97303,'entryentity':[{'id':12,'reportprocess':32}]},{'id':3,'billno':'AB3','modelid':97303,'entryentity':[]}],"
            + "'eb_reportprocess':[{'id':31,'status':'1'},{'id':32,'status':'1'}]},'actions':[{'select':SELECTED},{'operate':'submit'}]}";

    @Test
    public void submitsTheSelectedBillsAndKeepsWhoSubmittedThem() throws Exception {
        String out = Jobs.run(RUN.replace("SELECTED", "[1,2]"));
        assertTrue(out, out.contains("operation: submit"));
        // Each saved bill must carry submitter 1 and audit type 2, with any submit time.
        assertTrue(out, out.matches("(?s).*saved: eb_approvebill \\{[^\\n]*id=1, billno=AB1, bailorgs=\\[], submitter=1, submittime=[^\\n]*audittype=2}.*"));
        assertTrue(out, out.matches("(?s).*saved: eb_approvebill \\{[^\\n]*id=2, billno=AB2, bailorgs=\\[], submitter=1, submittime=[^\\n]*audittype=2}.*"));
        // A bill without a report to submit cancels the submit.
        out = Jobs.run(RUN.replace("SELECTED", "[1,3]"));
        // The tip names AB3, the bill picked with no report under it.
        assertTrue(out, out.contains("tip: 提交失败，审批单AB3中不存在未提交的报表，请检查单据。"));
        assertTrue(out, out.contains("operation cancelled: submit"));
        // AB1 is not saved either: the whole submit stops.
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void listsAPageOfTheModelsBills() throws Exception {
        // AB3 is moved to model 97304, so the model filter alone must leave it out.
        String out = Jobs.run(RUN.replace("'controls':{", "'params':{'model':97303},'filters':{'modelid.name':[97303]},'controls':{'filtercontainerap':'kd.bos.filter.FilterContainer',")
                .replace("'data':{", "'data':{'epm_model':[{'id':97303,'number':'M','name':'M','reporttype':'1'}],")
                .replace("{'id':3,'billno':'AB3','modelid':97303", "{'id':3,'billno':'AB3','modelid':97304").replace("{'select':SELECTED},{'operate':'submit'}", ""));
        // The rows must be exactly AB1 then AB2.
        assertTrue(out, out.matches("(?s).*rows: \\[\\{[^\\n]*billno=AB1}, \\{[^\\n]*billno=AB2}]\n.*"));
    }

    @Test
    public void filtersTheListByHandler() throws Exception {
        // The handler column is no field of the bill: its condition goes to the bill's handlers.
        String out = Jobs.run(RUN.replace("'controls':{", "'params':{'model':97303},'filters':{'modelid.name':[97303],'handler.name':[7]},'controls':{'filtercontainerap':'kd.bos.filter.FilterContainer',")
                .replace("'data':{", "'data':{'epm_model':[{'id':97303,'number':'M','name':'M','reporttype':'1'}],")
                .replace("'entryentity':[{'id':11,'reportprocess':31}]", "'handlers':[{'fbasedataid':{'id':7}}]").replace("{'select':SELECTED},{'operate':'submit'}", ""));
        // Only AB1 has its entries replaced by handler 7, so AB2 and AB3, both still in model
        // 97303, must drop out.
        assertTrue(out, out.matches("(?s).*rows: \\[\\{[^\\n]*billno=AB1}]\n.*"));
    }
}
