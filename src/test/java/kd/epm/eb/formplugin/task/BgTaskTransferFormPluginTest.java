/*
 * Drives the task-transfer search form: it sets the model and, unless left out, an executor, then
 * searches, selects the first two result rows and clicks the transfer button. The assertions read
 * the grid rows built from the task, organisation, executor and report-process records, and the
 * modal settings page the button opens.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskTransferFormPluginTest {
    /**
     * The text is cut at a fixed width, so names and values run across the joins ('task_packag' +
     * 'e'). EXECUTOR stands between the model action and the search; it is replaced either by a
     * set action with its own trailing comma or by nothing. Process 99681 (East) has Ann as
     * executor and 99682 (West) has Ann and Bob. Only East has a report process, with status '3'.
     */
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskTransferFormPlugin','formId':'eb_tasktransfer','fields':{'eb_tasktransfer"
            + "':{'model':'ref:epm_model','executor':'refs:bos_user','supervisor':'refs:bos_user','bizmodel':'refs:eb_businessmodel','task_packag"
            + "e':'refs:eb_tasklist','task':'refs:eb_task','budget_period':'refs:epm_periodmembertree','version':'refs:epm_versionmembertree','da"
            + "ta_type':'refs:epm_datatypemembertree','template':'refs:eb_templateentity'}},'controls':{'reportfilterap':'kd.bos.report.filter.Re"
            + "portFilter','entryentity1':'kd.bos.form.control.EntryGrid'},'entries':{'entryentity1':['task_package_name','taskid','task_name','t"
            + "emplateid','templatename','task_state_name','subtaskstatus','orgid','org_name','executorids','executor_name','supervisorids','supe"
            + "rvisor_name','begin_date','end_date','modifier_name','modify_date']},'data':{'epm_model':[{'id':9961,'number':'M996'}],'epm_modelp"
            + "erm':[{'id':1,'model':9961,'modelpermentry':[{'etype':'bos_user','eusers':1}]}],'bos_user':[{'id':1,'name':'Ann'},{'id':2,'name':'"
            + "Bob'}],'eb_tasklist':[{'id':99661,'name':'Pack','model':9961,'year':{'id':5},'version':{'id':7},'datatype':{'id':6},'tpseq':1}],'e"
            + "b_task':[{'id':99671,'name':'T1','tasklist':{'id':99661,'name':'Pack','tpseq':1},'isclosed':'3','taskseq':1}],'eb_templateentity':"
            + "[{'id':99641,'number':'TP1','name':'Cost'}],'epm_entitymembertree':[{'id':99611,'number':'E1','name':'East'},{'id':99612,'number':"
            + "'E2','name':'West'}],'eb_taskprocess':[{'id':99681,'task':{'id':99671},'org':{'id':99611,'name':'East'},'template':{'id':99641,'na"
            + "me':'Cost'},'executors':[{'fbasedataid':{'id':1,'name':'Ann'},'fbasedataid_id':1}],'entryentity':[]},{'id':99682,'task':{'id':9967"
            + "1},'org':{'id':99612,'name':'West'},'template':{'id':99641,'name':'Cost'},'executors':[{'fbasedataid':{'id':1,'name':'Ann'},'fbase"
            + "dataid_id':1},{'fbasedataid':{'id':2,'name':'Bob'},'fbasedataid_id':2}],'entryentity':[]}],'eb_reportprocess':[{'id':99691,'model'"
            + ":9961,'template':{'id':99641},'entity':{'id':99611},'period':{'id':5},'version':{'id':7},'datatype':{'id':6},'status':'3'}]},'acti"
            + "ons':[{'set':['model',9961]},EXECUTOR{'search':['reportfilterap']},{'selectRows':['entryentity1',[0,1]]},{'itemClick':['toolbarap'"
            + ",'btn_transfer']}]}";

    @Test
    public void findsTheExecutorsTasksAndOpensTheirTransfer() throws Exception {
        String out = Jobs.run(RUN.replace("EXECUTOR", "{'set':['executor',[1]]},"));
        // Executor 1 finds both processes of task 99671, one row per organisation.
        assertTrue(out, out.contains("{task_package_name=Pack, taskid=99671, task_name=T1, templateid=99641, templatename=Cost, task_state_name=undo, "
                + "subtaskstatus=3, orgid=99611, org_name=East, executorids=1, executor_name=Ann,"));
        // West's row is expected as undo too, although no report process names West in this run.
        assertTrue(out, out.contains("templateid=99641, templatename=Cost, task_state_name=undo, subtaskstatus=3, orgid=99612, org_name=West, executorids=1,"));
        // The settings page gets the model id and a taskParam; the settings test below builds its
        // own taskParam as a Base64-serialized list of TaskTransferDto.
        assertTrue(out, out.contains("opened: eb_tasktransfer_settings [Modal, caption 转交设置, callback transfer_callback to "
                + "kd.epm.eb.formplugin.task.BgTaskTransferFormPlugin] {modelId=9961, taskParam="));
        // Each organisation's row shows the state of its own report.
        out = Jobs.run(RUN.replace("EXECUTOR", "{'set':['executor',[1]]},").replace("'status':'3'}]", "'status':'3'},{'id':99692,'model':9961,"
                + "'template':{'id':99641},'entity':{'id':99612},'period':{'id':5},'version':{'id':7},'datatype':{'id':6},'status':'5'}]"));
        // The added report 99692 for West has status '5', so West's row turns to done while East
        // stays undo with status '3'.
        assertTrue(out, out.contains("task_state_name=undo, subtaskstatus=3, orgid=99611,") && out.contains("task_state_name=done, subtaskstatus=3, orgid=99612,"));
        // Without an executor or a supervisor nothing is searched.
        out = Jobs.run(RUN.replace("EXECUTOR", ""));
        assertTrue(out, out.contains("tip: 请选择执行人或监督人。"));
        // The tip stops the search, so task 99671 never reaches the grid.
        assertFalse(out, out.contains("taskid=99671"));
    }
}
