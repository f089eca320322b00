/*
 * Runs the monitor-process form through Jobs.run on one task list (61) with two tasks and three
 * task processes, and checks the entry rows it prints. The FILTER placeholder in RUN is either
 * swapped for a taskProcessFilter parameter or removed. Each test then looks in the returned text
 * for row maps built from the task, organisation and template records.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskMontorProcessPluginTest {
    /**
     * FILTER follows a comma inside params, so removing ",FILTER" keeps the params object well
     * formed. Process 93 (task 1, West) is the only one in state '2'.
     */
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskMontorProcessPlugin','formId':'eb_monitortaskprocess',"
            + "'params':{'model':97309,FILTER},'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
            + "'entries':{'entryentity':['tasklistname','taskname','subtaskstatus','orgname','orgnumber','templatename','state','taskid']},"
            + "'data':{'eb_tasklist':[{'id':61,'name':'Plan A','number':'L1','model':97309}],"
            + "'eb_task':[{'id':1,'name':'T1','tasklist':61,'isclosed':'3'},{'id':2,'name':'T2','tasklist':61,'isclosed':'2'}],"
            + "'eb_taskprocess':[{'id':91,'task':1,'org':21,'template':41,'state':'3'},{'id':92,'task':2,'org':22,'template':41,'state':'3'},"
            + "{'id':93,'task':1,'org':22,'template':41,'state':'2'}],'eb_templateentity':[{'id':41,'name':'Cost'}],"
            + "'epm_entitymembertree':[{'id':21,'number':'E1','name':'East'},{'id':22,'number':'E2','name':'West'}]}}";

    @Test
    public void listsTheProcessesOfThePackageInTheChosenState() throws Exception {
        // The filter is itself JSON held in a string value, so its quotes reach the input as \"
        // and are written \\\" in Java.
        String out = Jobs.run(RUN.replace("FILTER", "'taskProcessFilter':'{\\\"taskPackageIds\\\":[61],\\\"targetStatus\\\":\\\"COMMITED\\\"}'"));
        assertTrue(out, out.contains("{tasklistname=Plan A, taskname=T1, subtaskstatus=3, orgname=East, templatename=Cost, state=3, taskid=1, orgnumber=E1}"));
        assertTrue(out, out.contains("{tasklistname=Plan A, taskname=T2, subtaskstatus=2, orgname=West, templatename=Cost, state=3, taskid=2, orgnumber=E2}"));
        // With targetStatus COMMITED, only processes 91 and 92 (state '3') are expected, so no row
        // of process 93 may appear.
        assertFalse(out, out.contains("state=2"));
        // Without a filter the page has nothing to list.
        out = Jobs.run(RUN.replace(",FILTER", ""));
        assertFalse(out, out.contains("tasklistname"));
    }

    @Test
    public void showsTheExecutorsOfEachProcess() throws Exception {
        // Replacing "'state':'3'}" touches only processes 91 and 92, giving each executor user 7.
        // The other replacements add an executors column and the bos_user record it is resolved
        // from.
        String out = Jobs.run(RUN.replace("'state':'3'}", "'state':'3','executors':[{'fbasedataid':{'id':7},'fbasedataid_id':7}]}")
                .replace("'entries':{'entryentity':['tasklistname',", "'entries':{'entryentity':['executors','tasklistname',")
                .replace("'eb_templateentity'", "'bos_user':[{'id':7,'number':'U7','name':'Ann'}],'eb_templateentity'")
                .replace("FILTER", "'taskProcessFilter':'{\\\"taskPackageIds\\\":[61],\\\"targetStatus\\\":\\\"COMMITED\\\"}'"));
        assertTrue(out, out.contains("orgnumber=E1, executors=[{fbasedataid={number=U7, name=Ann, id=7}"));
    }
}
