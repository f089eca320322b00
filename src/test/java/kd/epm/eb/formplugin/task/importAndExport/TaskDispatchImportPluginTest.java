/*
 * Runs the dispatch import for task list 99361 of model 9903 with a sheet holding one row per
 * organisation. Each row must become a saved dispatch with its own executor and supervisor, and
 * the supervisor must also be written into the task process that East already has. A row naming an
 * organisation the model lacks must be left out, and a tip must point to the error log.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class TaskDispatchImportPluginTest {
    /**
     * The pieces are cut in the middle of tokens, so they only read as JSON once joined. The sheet
     * has two empty rows and a header, then East with executor U1 and supervisor U2, then a row
     * with executor U2 and supervisor U1 whose org code is the token SECOND, which each run
     * replaces.
     */
    private static final String RUN = "{'kind':'import','plugin':'kd.epm.eb.formplugin.task.importAndExport.TaskDispatchImportPlugin','formId':'eb_taskdispatchimport','p"
            + "arentFormId':'eb_taskdispatch','params':{'model':9903,'taskListId':99361,'modelName':'M','viewId':0},'controls':{'attachmentpanela"
            + "p':'kd.bos.form.control.AttachmentPanel','new':'kd.bos.form.field.FieldEdit'},'data':{'eb_task':[{'id':99371,'name':'T1','tasklist"
            + "':99361,'entryentity':[{'templateid':99341}]}],'epm_entitymembertree':[{'id':99311,'model':9903,'number':'E1','name':'East'},{'id'"
            + ":99312,'model':9903,'number':'E2','name':'West'}],'bos_user':[{'id':1,'number':'U1','name':'Ann','enable':'1'},{'id':2,'number':'U"
            + "2','name':'Bob','enable':'1'}],'eb_taskprocess':[{'id':99381,'task':99371,'org':99311,'template':99341,'entryentity':[]}]},'action"
            + "s':[{'upload':['attachmentpanelap',[{'name':'d.xlsx','rows':[[],[],['*任务名称','*组织编码','~组织名称','任务执行人工号','任务执行人名称','监督人工号','监督人名称'],["
            + "'T1','E1','East','U1','Ann','U2','Bob'],['T1','SECOND','West','U2','Bob','U1','Ann']]}]]},{'click':'btnok'}]}";

    @Test
    public void savesADispatchForEachRowAndTheSupervisorsOfTheDispatchedProcess() throws Exception {
        String out = Jobs.run(RUN.replace("SECOND", "E2"));
        assertTrue(out, out.contains("parent eb_taskdispatch: success: 导入成功"));
        // (?s) lets .* cross lines, while [^\n]* keeps distorg, executors and supervisor inside
        // one saved line. That way each assertion ties an org to its own executor and supervisor:
        // 99311 to user 1 and supervisor 2, and 99312 to user 2 and supervisor 1.
        assertTrue(out, out.matches("(?s).*saved: eb_taskdispatchsave \\{task=99361, taskid=99371, [^\\n]*distorg=99311, [^\\n]*executors=\\[\\{fbasedataid_id=1,[^\\n]*supervisor=2,.*"));
        assertTrue(out, out.matches("(?s).*saved: eb_taskdispatchsave \\{task=99361, taskid=99371, [^\\n]*distorg=99312, [^\\n]*executors=\\[\\{fbasedataid_id=2,[^\\n]*supervisor=1,.*"));
        // East's process has its supervisor now.
        assertTrue(out, out.contains("saved: eb_taskprocess {template=99341, task=99371, entryentity=[{supervisor=2, seq=1,") && out.contains("org=99311, id=99381}"));
        // An organization the model does not have: its row goes to the error file.
        out = Jobs.run(RUN.replace("SECOND", "E9"));
        // E9 matches no member of epm_entitymembertree, so only the East row is saved.
        assertTrue(out, out.contains("tip: 部分导入失败，详细信息请查看错误日志。"));
        assertFalse(out, out.contains("distorg=99312"));
    }
}
