package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.report.reportview.FixReportProcessTest;

public class BgTaskDispatchPluginTest {
    /** A sub task of two templates, saved (not dispatched) to East (Ann executes, Bob supervises) and West (the other way round). */
    public static final String RUN =
        "{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskDispatchPlugin','formId':'eb_taskdispatch','params':{'KEY_MODEL_ID':'9701"
            + "','bizmodel':'970102','year':'970103','TASKPACK':970101,'subTaskId':970111},'fields':{'eb_taskdispatch':{'model':'ref:epm_model','"
            + "f7taskslist':'ref:eb_tasklist','year':'ref:epm_yearmembertree','version':'ref:epm_versionmembertree','datatype':'ref:epm_datatypem"
            + "embertree','org':'ref:epm_entitymembertree','executors':'refs:bos_user','supervisors':'refs:bos_user','orgview':'ref:eb_dimensionv"
            + "iew','modifier':'ref:bos_user'}},'entries':{'entryentity':['org','executors','supervisors','taskstatus','sourcetype','entrysource'"
            + ",'orgview','modifier','modifydate','id'],'taskentryentity':['taskid','taskname','isgroupnode','subtaskstatus','begintime','deadlin"
            + "e']},'controls':{'entryentity':'kd.bos.form.control.EntryGrid','taskentryentity':'kd.bos.form.control.TreeEntryGrid'},'data':{'epm"
            + "_model':[{'id':9701,'number':'M97','name':'M97','shownumber':'M97'}],'eb_tasklist':[{'id':970101,'name':'P1','model':{'id':9701},'"
            + "bizmodel':{'id':970102},'year':{'id':970103,'number':'FY2026'},'version':{'id':970104,'number':'V1'},'datatype':{'id':970105,'numb"
            + "er':'D1'},'orgview':{'id':970150}}],'eb_task':[{'id':970111,'name':'T1','tasklist':{'id':970101},'isclosed':'3','taskseq':1,'entry"
            + "entity':[{'templateid':970141},{'templateid':970142}]}],'epm_entitymembertree':[{'id':970121,'model':9701,'number':'E1','name':'Ea"
            + "st'},{'id':970122,'model':9701,'number':'E2','name':'West'}],'eb_dimensionview':[{'id':970150,'model':9701,'number':'OV','name':'O"
            + "rg view'}],'bos_user':[{'id':1,'number':'U1','name':'Ann'},{'id':2,'number':'U2','name':'Bob'}],'eb_taskdispatchsave':[{'id':97016"
            + "1,'task':{'id':970101},'taskid':{'id':970111,'name':'T1'},'distorg':{'id':970121,'number':'E1','name':'East'},'orgview':{'id':9701"
            + "50},'taskstatus':'0','sourcetype':'1','executors':[{'fbasedataid':{'id':1,'number':'U1','name':'Ann'},'fbasedataid_id':1}],'entrye"
            + "ntity':[{'supervisor':{'id':2,'number':'U2','name':'Bob'}}]},{'id':970162,'task':{'id':970101},'taskid':{'id':970111,'name':'T1'},"
            + "'distorg':{'id':970122,'number':'E2','name':'West'},'orgview':{'id':970150},'taskstatus':'0','sourcetype':'1','executors':[{'fbase"
            + "dataid':{'id':2,'number':'U2','name':'Bob'},'fbasedataid_id':2}],'entryentity':[{'supervisor':{'id':1,'number':'U1','name':'Ann'}}"
            + "]}],'epm_yearmembertree':[{'id':970103,'number':'FY2026','name':'2026'}],'epm_versionmembertree':[{'id':970104,'number':'V1','name"
            + "':'Budget'}],'epm_datatypemembertree':[{'id':970105,'number':'D1','name':'Plan'}]},'actions':'ACTIONS'}";
    private static final String DISPATCHED = "'eb_taskorg':[{'id':970171,'task':{'id':970101},'taskid':{'id':970111},'distorg':{'id':970121},'taskstatus':'1'},"
            + "{'id':970172,'task':{'id':970101},'taskid':{'id':970111},'distorg':{'id':970122},'taskstatus':'1'}],'eb_taskdecompose_entity':[{'id':970181,"
            + "'model':9701,'task':{'id':970111},'org':{'id':970121,'number':'E1'},'parentdecompose':0,'status':'1'},{'id':970182,'model':9701,'task':{'id':970111},"
            + "'org':{'id':970123,'number':'E3'},'parentdecompose':970181,'status':'1'},{'id':970183,'model':9701,'task':{'id':970111},'org':{'id':970122,"
            + "'number':'E2'},'parentdecompose':0,'status':'1'}],'eb_taskprocess':[{'id':970191,'task':970111,'org':970121,'template':970141},{'id':970192,"
            + "'task':970111,'org':970123,'template':970141},{'id':970193,'task':970111,'org':970122,'template':970141}],'eb_reportprocess':[{'id':970195,"
            + "'model':9701,'template':970141,'entity':970123,'period':970103,'datatype':970105,'version':970104,'status':'1'}],'eb_reportprocessquote':[{'id':970196,"
            + "'model':9701,'reportprocess':970195,'processtype':'task','sourceid':970111}],";

    @Test
    public void dispatchesTheSelectedOrganizationsAndCancelsThemWithWhatWasDecomposedFromThem() throws Exception {
        String out = Jobs.run(RUN.replace("'ACTIONS'", "[{'selectRows':['entryentity',[0,1]]},{'itemClick':['toolbarap','dispatch']}]"));
        assertTrue(out, out.contains("success: 任务下达成功。") && out.contains("confirm [message_reminder]: 已完成下达,是否需要进行消息提醒?"));
        assertTrue(out, out.contains("saved: eb_taskprocess {task=970111, org=970121, orgview=970150, template=970142, tempseq=2, state=1, "
                + "executors=[{fbasedataid_id=1,") && out.contains("entryentity=[{supervisor=2, seq=1,"));
        assertTrue(out, out.contains("saved: eb_taskdecompose_entity {model=9701, task=970111, org=970122, orgview=970150, parentdecompose=0, manager=1, "
                + "longnumber=E2|, status=1, executors=[{fbasedataid_id=2,"));
        assertTrue(out, out.contains("saved: eb_reportprocessquote {model=9701, reportprocess=") && out.contains("processtype=task, sourceid=970111"));
        assertTrue(out, out.contains("saved: eb_taskdispatchsave {taskstatus=1,") && out.contains("taskstatus=1, id=970162"));

        out = Jobs.run(RUN.replace("'taskstatus':'0'", "'taskstatus':'1'").replace("'eb_taskdispatchsave':", DISPATCHED + "'eb_taskdispatchsave':")
                .replace("'ACTIONS'", "[{'selectRows':['entryentity',[0,1]]},{'itemClick':['toolbarap','canceldispatch']}]"));
        assertTrue(out, out.contains("success: 取消“任务下达”成功。"));
        assertTrue(out, out.contains("deleted: eb_taskorg 970171") && out.contains("deleted: eb_taskdecompose_entity 970182")
                && out.contains("deleted: eb_taskprocess 970192") && out.contains("deleted: eb_reportprocess 970195"));
        assertTrue(out, out.contains("saved: eb_taskdispatchsave {taskstatus=0,"));

        out = Jobs.run(RUN.replace("'ACTIONS'", "[{'itemClick':['toolbarap','dispatch']}]"));
        assertTrue(out, out.contains("tip: 请选择任务执行数据行。"));
        assertFalse(out, out.contains("saved:"));
        // a row not yet dispatched is deleted from the grid
        out = Jobs.run(RUN.replace("'ACTIONS'", "[{'selectRows':['entryentity',[1]]},{'itemClick':['toolbarap','deleterow']}]"));
        assertTrue(out, out.contains("success: 删除成功。"));
    }

    @Test
    public void dispatchesATemplateWithAVariableThatTheAssignmentOfThePacksYearGivesAValue() throws Exception {
        // the template 970141 has the variable @M on its page; the scheme assignment of the pack's year, version and data type gives it Money
        String run = RUN.replace("'data':{", "'data':{'eb_templateentity':[{'id':970141,'model':9701,'name':'费用表','varbaseforeb':'1','data':'"
                + FixReportProcessTest.template(9701L, "@M", "A1") + "'}],'eb_periodvariable':[{'id':970131,'model':9701,'dimension':{'id':970132,'number':'Metric'},"
                + "'number':'@M'}],'eb_schemeassign':[{'id':970133,'model':9701,'year':970103,'version':970104,'datatype':970105}],")
                .replace("'actions':", "'sql':['create table if not exists t_eb_schemevariable (fid bigint, fdimension bigint, fvariablenumber bigint, fvariablejsontext varchar(200))',"
                        + "'insert into t_eb_schemevariable values (970133, 970132, 970131, $${\\u0022number\\u0022:\\u0022Money\\u0022}$$)'],'actions':")
                .replace("'ACTIONS'", "[{'selectRows':['entryentity',[0,1]]},{'itemClick':['toolbarap','dispatch']}]");
        String out = Jobs.run(run);
        assertTrue(out, out.contains("success: 任务下达成功。"));
        // an assignment of another year gives the pack no value: the dispatch is refused
        out = Jobs.run(run.replace("'year':970103,'version'", "'year':970109,'version'"));
        assertTrue(out, out.contains("模板费用表中的变量@M没有设置变量值，不允许下达。") && !out.contains("saved: eb_taskprocess"));
    }
}
