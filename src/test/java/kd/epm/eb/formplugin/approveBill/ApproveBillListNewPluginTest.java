/*
 * Exercises the newer approval bill list. Selecting bills and clicking btn_audittype saves each
 * bill with an audit type that depends on whether a wf_task row names it as business key. A filter
 * on the handler column saves the workflow approver as a bill's handler. Jobs.record picks out,
 * from the output, the saved line of one bill.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ApproveBillListNewPluginTest {
    /**
     * SELECT is replaced either by a select action with its trailing comma, or by nothing, so that
     * the click runs with no selection.
     */
    private static final String RUN = "{'kind':'list','plugin':'kd.epm.eb.formplugin.approveBill.ApproveBillListNewPlugin','formId':'eb_approvebilllist',"
            + "'billFormId':'eb_approvebill','controls':{'tabap':'kd.bos.form.container.Tab'},'data':{'eb_approvebill':["
            + "{'id':1,'billno':'AB1','billstatus':'B','modelid':97302},{'id':2,'billno':'AB2','billstatus':'B','modelid':97302},{'id':3,'billno':'AB3','billstatus':'A','modelid':97302}],"
            + "'wf_task':[{'id':9,'businesskey':'2','nodename':'审核','approver':5}]},"
            + "'actions':[SELECT{'itemClick':['_toolbar_','btn_audittype']}]}";

    @Test
    public void keepsTheAuditTypeOfTheSelectedBills() throws Exception {
        String out = Jobs.run(RUN.replace("SELECT", "{'select':[1,2]},"));
        assertTrue(out, out.contains("state: tabap.current = tabpageap_wait"));
        // The bill that a workflow holds is approved in it, the other locally.
        assertTrue(out, Jobs.record(out, "saved: eb_approvebill ", "billno=AB1,").contains("audittype=2"));
        // wf_task 9 has businesskey '2', which matches AB2, so AB2 gets audittype=1, while AB1 has
        // no task and gets 2.
        assertTrue(out, Jobs.record(out, "saved: eb_approvebill ", "billno=AB2,").contains("audittype=1"));
        assertTrue(out, out.contains("success: 升级成功"));
        // With no selection the click only tips, and no bill is saved.
        out = Jobs.run(RUN.replace("SELECT", ""));
        assertTrue(out, out.contains("tip: 请选择要执行的数据。"));
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void aHandlerFilterSyncsTheBillsHandlersWithTheirWorkflow() throws Exception {
        // The handler column's filter (a user's id) brings the handlers of the selected bill's model up to date first.
        String out = Jobs.run(RUN.replace("'data':{", "'filters':{'handler.name':[5]},'data':{").replace("'modelid':97302}", "'modelid':{'id':97302}}")
                .replace("SELECT{'itemClick':['_toolbar_','btn_audittype']}", "{'select':[1]}"));
        // Although bill 1 is the selected one, only AB2 has a wf_task, so only AB2 is saved with
        // approver 5 as handler.
        assertTrue(out, Jobs.record(out, "saved: eb_approvebill ", "billno=AB2").contains("handlers=[{fbasedataid_id=5,"));
        assertFalse(out, Jobs.record(out, "saved: eb_approvebill ", "billno=AB1").contains("handlers"));
    }
}
