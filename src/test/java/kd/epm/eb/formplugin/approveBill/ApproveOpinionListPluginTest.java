/*
 * Runs the approval opinion list for report process 31 and checks the rows of its tree entry. RUN
 * holds three local opinions, two of process 31 and one of process 32. The other tests add a
 * report process linked to bill 41 with a given audit type, plus one workflow approval record, to
 * show when workflow records join the list.
 */
package kd.epm.eb.formplugin.approveBill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ApproveOpinionListPluginTest {
    /**
     * processId picks the report whose opinions are listed; opinion 3 belongs to process 32.
     */
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.approveBill.ApproveOpinionListPlugin','formId':'eb_approveopinionlist',"
            + "'params':{'processId':31},'controls':{'treeentryentity':'kd.bos.form.control.TreeEntryGrid'},"
            + "'entries':{'treeentryentity':['auditnode','auditor','auditresult','auditopinion','audittime','detailinfo','reportname','approvebill','audittype',"
            + "'submitdesc','rejectopinion','isadjust','isgroupnode','entity','submitentity','view']},'data':{'eb_approveopinion':["
            + "{'id':1,'reportprocess':31,'billno':'AB1','user':1,'username':'Ann','opname':'审核通过','opinion':'ok','audittype':'local','recordtime':'2026-01-31 10:00:00'},"
            + "{'id':2,'reportprocess':31,'billno':'AB1','user':2,'username':'Bob','opname':'提交','opinion':'first','audittype':'local','recordtime':'2026-01-30 09:00:00'},"
            + "{'id':3,'reportprocess':32,'billno':'AB2','user':2,'username':'Bob','opname':'提交','opinion':'other','audittype':'local','recordtime':'2026-01-30 09:00:00'}]}}";

    @Test
    public void listsTheReportsOpinionsByTime() throws Exception {
        String out = Jobs.run(RUN);
        // Bob's opinion was recorded before Ann's, so finding it first means rows run from older
        // to newer.
        int first = out.indexOf("{auditor=Bob, auditresult=提交, auditopinion=first");
        int second = out.indexOf("{auditor=Ann, auditresult=审核通过, auditopinion=ok");
        // An index above zero also shows that the row was printed at all.
        assertTrue(out, first > 0 && second > first);
        // The opinion of process 32 must not be listed.
        assertFalse(out, out.contains("auditopinion=other"));
        // No opinion names a node: the node column is hidden.
        assertTrue(out, out.contains("state: auditnode.visible = false"));
    }

    @Test
    public void leavesOutTheWorkflowRecordsOfABillNowApprovedLocally() throws Exception {
        // AB1 was rejected in a workflow once; it is now approved locally (audit type 2).
        String out = Jobs.run(RUN.replace("'data':{", "'data':{'eb_reportprocess':[{'id':31,'approvebill':41}],'eb_approvebill':[{'id':41,'billno':'AB1','audittype':'2'}],"
                + "'wf_approvalrecord':[{'id':5,'entitynumber':'eb_approvebill','businesskey':'41','groupid':'g1','groupdecisiontype':'reject',"
                + "'activityid':'n1','activityname':'Check','userid':2,'message':'no','decisiontype':'reject','time':'2026-01-29 09:00:00'}],"));
        // The workflow record's message "no" is left out, while the local opinion "ok" stays.
        assertTrue(out, out.contains("auditopinion=ok") && !out.contains("auditopinion=no"));
    }

    @Test
    public void showsTheApproverOfAWorkflowBillsNode() throws Exception {
        // AB1 is in a workflow (audit type 1): Bob approved it at the node Check.
        String out = Jobs.run(RUN.replace("'data':{", "'data':{'eb_reportprocess':[{'id':31,'approvebill':41}],'eb_approvebill':[{'id':41,'billno':'AB1','audittype':'1'}],"
                + "'wf_approvalrecord':[{'id':5,'entitynumber':'eb_approvebill','businesskey':'41','groupid':'g1','groupdecisiontype':'approve',"
                + "'activityid':'n1','activityname':'Check','userid':2,'username':'Bob','message':'fine','decisiontype':'approve','time':'2026-01-29 09:00:00'}],"));
        // The expected row takes its node from activityname, its auditor from username, its result
        // from decisiontype and its opinion from message.
        assertTrue(out, out.contains("{auditnode=Check, auditor=Bob, auditresult=approve, auditopinion=fine"));
    }
}
