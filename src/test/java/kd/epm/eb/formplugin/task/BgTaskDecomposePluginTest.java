/*
 * Exercises the task decomposition page on model 9702. Its entity tree is Group E0 over the leaves
 * East E1 and West E2, with an org view that mirrors it. Task T2 has a decomposition at Group
 * (status 1) and two children at East and West (status 0), each with its executors and
 * supervisors. Each run clicks row 0 of to_dec_entryentity, selects both rows of dec_entryentity
 * and presses one toolbar key. Jobs.behindGate runs it for form eb_taskdecompose, and the checks
 * read the saved and deleted records and the messages in the output.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskDecomposePluginTest {
    /** Ann executes the task at the Group; she decomposed it to East (Bob executes) and West (herself), saved only. */
    private static final String RUN =
        "{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskDecomposePlugin','formId':'eb_taskdecompose','fields':{'eb_taskdecompose'"
            + ":{'model':'ref:epm_model','to_org':'ref:epm_entitymembertree','to_orgview':'ref:eb_dimensionview','to_task':'ref:eb_task','to_supe"
            + "rvisors':'refs:bos_user','org':'ref:epm_entitymembertree','task':'ref:eb_task','detemplate':'refs:eb_templateentity','executors':'"
            + "refs:bos_user','supervisors':'refs:bos_user','manager':'ref:bos_user','modifier':'ref:bos_user','to_manager':'ref:bos_user','to_mo"
            + "difier':'ref:bos_user'}},'entries':{'to_dec_entryentity':['to_taskdecid','to_org','to_orgview','to_task','to_taskstatus','to_manag"
            + "er','to_executors','to_supervisors','to_modifier','to_modifydate','to_longnumber','decompose_count'],'dec_entryentity':['taskdecid"
            + "','org','task','detemplate','status','manager','executors','supervisors','modifier','modifydate','longnumber']},'controls':{'leftt"
            + "ree':'kd.bos.form.control.TreeView','to_dec_entryentity':'kd.bos.form.control.EntryGrid','dec_entryentity':'kd.bos.form.control.En"
            + "tryGrid','searchap':'kd.bos.form.control.Search'},'data':{'epm_model':[{'id':9702,'number':'M9702','name':'M9702'}],'epm_dimension"
            + "':[{'id':970201,'model':9702,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree'}],'epm_entitymembertree':[{'id':97"
            + "0220,'model':9702,'dimension':970201,'number':'E0','name':'Group','longnumber':'E0'},{'id':970221,'model':9702,'dimension':970201,"
            + "'number':'E1','name':'East','parent':970220,'longnumber':'E0!E1','isleaf':true},{'id':970222,'model':9702,'dimension':970201,'numb"
            + "er':'E2','name':'West','parent':970220,'longnumber':'E0!E2','isleaf':true}],'eb_dimensionview':[{'id':970250,'model':9702,'number'"
            + ":'OV','name':'Org view','dimension':970201,'source':0}],'eb_viewmember':[{'id':970260,'model':9702,'view':970250,'memberid':970220"
            + ",'number':'E0','name':'Group','longnumber':'E0'},{'id':970261,'model':9702,'view':970250,'memberid':970221,'number':'E1','name':'E"
            + "ast','parent':970260,'longnumber':'E0!E1','isleaf':true},{'id':970262,'model':9702,'view':970250,'memberid':970222,'number':'E2','"
            + "name':'West','parent':970260,'longnumber':'E0!E2','isleaf':true}],'bos_user':[{'id':1,'number':'U1','name':'Ann'},{'id':2,'number'"
            + ":'U2','name':'Bob'}],'eb_tasklist':[{'id':970205,'name':'P2','number':'P2','tpseq':1,'model':{'id':9702},'bizmodel':{'id':970206},"
            + "'year':{'id':970207},'version':{'id':970208},'datatype':{'id':970209},'orgview':{'id':970250}}],'eb_task':[{'id':970211,'name':'T2"
            + "','number':'T2','tasklist':{'id':970205,'name':'P2','number':'P2','tpseq':1},'isclosed':'3','taskseq':1,'entryentity':[{'templatei"
            + "d':970241},{'templateid':970242}]}],'eb_taskdecompose_entity':[{'id':970281,'model':9702,'task':{'id':970211},'org':{'id':970220,'"
            + "number':'E0'},'orgview':{'id':970250},'status':'1','parentdecompose':0,'longnumber':'E0|','templates':[],'executors':[{'fbasedatai"
            + "d':{'id':1},'fbasedataid_id':1}],'supervisors':[{'fbasedataid':{'id':1},'fbasedataid_id':1}]},{'id':970282,'model':9702,'task':{'i"
            + "d':970211},'org':{'id':970221,'number':'E1'},'orgview':{'id':970250},'status':'0','parentdecompose':970281,'longnumber':'E0|E1|','"
            + "templates':[],'executors':[{'fbasedataid':{'id':2},'fbasedataid_id':2}],'supervisors':[{'fbasedataid':{'id':1},'fbasedataid_id':1}"
            + "]},{'id':970283,'model':9702,'task':{'id':970211},'org':{'id':970222,'number':'E2'},'orgview':{'id':970250},'status':'0','parentde"
            + "compose':970281,'longnumber':'E0|E2|','templates':[],'executors':[{'fbasedataid':{'id':1},'fbasedataid_id':1}],'supervisors':[{'fb"
            + "asedataid':{'id':2},'fbasedataid_id':2}]}]},'actions':'ACTIONS'}"
;
    /**
     * KEY is replaced by the toolbar item being tested: decompose, cancel_decompose or message.
     */
    private static final String ACTIONS = "[{'rowClick':['to_dec_entryentity',0]},{'selectRows':['dec_entryentity',[0,1]]},{'itemClick':['toolbar','KEY']}]";

    @Test
    public void dispatchesTheDecomposedOrganizationsAndCancelsThem() throws Exception {
        // The placeholder is replaced with its quotes, so the actions entry becomes a JSON array
        // instead of a string.
        String out = Jobs.behindGate(RUN.replace("'ACTIONS'", ACTIONS.replace("KEY", "decompose")), "eb_taskdecompose");
        assertTrue(out, out.contains("success: 下达成功。"));
        // Both templates of T2 appear as eb_taskprocess rows with their order as tempseq (970241
        // is 1, 970242 is 2) and state 1; East carries executor 2 (Bob), West executor 1 (Ann).
        assertTrue(out, out.contains("saved: eb_taskprocess {task=970211, org=970221, orgview=970250, template=970242, tempseq=2, state=1, "
                + "executors=[{fbasedataid_id=2,") && out.contains("org=970222, orgview=970250, template=970241, tempseq=1, state=1, executors=[{fbasedataid_id=1,"));
        // West's decomposition 970283 moves from status 0 to 1 under parent 970281, and
        // decompose_count 2 matches the two children.
        assertTrue(out, out.contains("id=970283, parentdecompose=970281, status=1,") && out.contains("decompose_count=2"));

        // replace changes every status 0, so both children are already decomposed, and the two
        // added eb_taskprocess rows, one per child organization, give cancel something to delete.
        String decomposed = RUN.replace("'status':'0'", "'status':'1'").replace("'eb_taskdecompose_entity':",
                "'eb_taskprocess':[{'id':970291,'task':970211,'org':970221,'template':970241},{'id':970292,'task':970211,'org':970222,'template':970242}],"
                + "'eb_taskdecompose_entity':");
        out = Jobs.behindGate(decomposed.replace("'ACTIONS'", ACTIONS.replace("KEY", "cancel_decompose")), "eb_taskdecompose");
        assertTrue(out, out.contains("success: 下达已取消。"));
        assertTrue(out, out.contains("deleted: eb_taskprocess 970291") && out.contains("deleted: eb_taskprocess 970292"));
        // Cancelling returns East's decomposition 970282 to status 0.
        assertTrue(out, out.contains("id=970282, parentdecompose=970281, status=0,"));

        // Without selectRows no row of dec_entryentity is chosen, so decompose stops at the tip
        // and saves nothing.
        out = Jobs.behindGate(RUN.replace("'ACTIONS'", "[{'rowClick':['to_dec_entryentity',0]},{'itemClick':['toolbar','decompose']}]"), "eb_taskdecompose");
        assertTrue(out, out.contains("tip: 请选择一条分解任务。"));
        assertFalse(out, out.contains("saved:"));

        // a reminder for a decomposed and a saved-only row goes out for the decomposed one
        out = Jobs.behindGate(RUN.replaceFirst("'status':'0'", "'status':'1'").replace("'ACTIONS'", ACTIONS.replace("KEY", "message")), "eb_taskdecompose");
        // replaceFirst changes only the first status 0, East's 970282, so East counts as
        // decomposed and West as saved only; the send form opens and the tip reports the skipped
        // row.
        assertTrue(out, out.contains("opened: eb_taskmessage_send") && out.contains("tip: 自动跳过暂存的任务。"));
    }
}
