/*
 * Imports a decomposition sheet into task decomposition 990681 of task 990671, whose root
 * organisation E0 sits in view 990650, and checks the saved decomposition and task process records
 * and the returned message. The sheet holds two blank rows, a header, an E1 row, and a second row
 * whose organisation the SECOND placeholder sets. E1 was decomposed already (990682, with executor
 * and supervisor U1); E2 was not.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class TaskDecomposeImportTest {
    /**
     * The text is cut at a fixed width, so words run across the joins. The upload is followed by a
     * click on btnok. Executors and supervisors are given by user number: U1 is Ann (id 1) and U2
     * is Bob (id 2). Task process 990691 covers E1 with template 990641.
     */
    private static final String RUN = "{'kind':'import','plugin':'kd.epm.eb.formplugin.task.importAndExport.TaskDecomposeImport','formId':'eb_taskdecomposeimport','paren"
            + "tFormId':'eb_taskdecompose','params':{'model':9906,'taskDecomposeId':990681},'controls':{'attachmentpanelap':'kd.bos.form.control."
            + "AttachmentPanel'},'data':{'epm_model':[{'id':9906,'number':'M9906'}],'epm_dimension':[{'id':990601,'model':9906,'number':'Entity',"
            + "'name':'组织','membermodel':'epm_entitymembertree'}],'epm_entitymembertree':[{'id':990610,'model':9906,'dimension':990601,'number':'"
            + "E0','name':'Group','longnumber':'E0'},{'id':990611,'model':9906,'dimension':990601,'number':'E1','name':'East','parent':990610,'lo"
            + "ngnumber':'E0!E1','isleaf':true},{'id':990612,'model':9906,'dimension':990601,'number':'E2','name':'West','parent':990610,'longnum"
            + "ber':'E0!E2','isleaf':true}],'eb_dimensionview':[{'id':990650,'model':9906,'number':'OV','name':'Org view','dimension':990601,'sou"
            + "rce':0}],'eb_viewmember':[{'id':990660,'model':9906,'view':990650,'memberid':990610,'number':'E0','name':'Group','longnumber':'E0'"
            + "},{'id':990661,'model':9906,'view':990650,'memberid':990611,'number':'E1','name':'East','parent':990660,'longnumber':'E0!E1','isle"
            + "af':true},{'id':990662,'model':9906,'view':990650,'memberid':990612,'number':'E2','name':'West','parent':990660,'longnumber':'E0!E"
            + "2','isleaf':true}],'bos_user':[{'id':1,'number':'U1','name':'Ann'},{'id':2,'number':'U2','name':'Bob'}],'eb_task':[{'id':990671,'n"
            + "ame':'T1','entryentity':[{'templateid':990641}]}],'eb_taskdecompose_entity':[{'id':990681,'task':{'id':990671},'org':{'id':990610,"
            + "'number':'E0'},'orgview':{'id':990650},'templates':[]},{'id':990682,'task':{'id':990671},'parentdecompose':990681,'org':{'id':9906"
            + "11,'number':'E1'},'orgview':{'id':990650},'status':'1','templates':[],'executors':[{'fbasedataid':{'id':1,'number':'U1'},'fbasedat"
            + "aid_id':1}],'supervisors':[{'fbasedataid':{'id':1,'number':'U1'},'fbasedataid_id':1}]}],'eb_taskprocess':[{'id':990691,'task':9906"
            + "71,'org':990611,'template':990641,'entryentity':[]}]},'actions':[{'upload':['attachmentpanelap',[{'name':'d.xlsx','rows':[[],[],['"
            + "*组织编码','组织名称','模板编码','模板名称','*执行人工号','执行人名称','监督人工号','监督人名称'],['E1','East','','','U1','Ann','U2','Bob'],['SECOND','West','','','U2"
            + "','Bob','U1','Ann']]}]]},{'click':'btnok'}]}";

    @Test
    public void decomposesToEachRowsOrganizationAndKeepsTheDecomposedOnesSupervisors() throws Exception {
        // With SECOND set to E2, both rows name organisations of view 990650.
        String out = Jobs.run(RUN.replace("SECOND", "E2"));
        assertTrue(out, out.contains("returned: 导入成功。"));
        // E2 gets a new decomposition under 990681 with status 0 and its row's executor U2 (id 2).
        assertTrue(out, out.contains("saved: eb_taskdecompose_entity {org=990612, orgview=990650, status=0, task=990671, task.id=990671, manager=1, "
                + "parentdecompose=990681, model=9906, executors=[{fbasedataid_id=2,"));
        // East was decomposed already: its new supervisor reaches its task process.
        assertTrue(out, out.contains("id=990682, parentdecompose=990681, status=1, supervisors=[{fbasedataid_id=2,"));
        assertTrue(out, out.contains("saved: eb_taskprocess {template=990641, task=990671, entryentity=[{supervisor=2, seq=1,"));
        // An organization outside the view goes to the error file.
        out = Jobs.run(RUN.replace("SECOND", "E9"));
        // E9 has no record among the model's organisations or the view's members, so only the E1
        // row imports and no E2 record is saved.
        assertTrue(out, out.contains("returned: 部分导入成功。已下载错误文件。"));
        assertFalse(out, out.contains("org=990612"));
    }

    @Test
    public void savesTheTemplatesOfANewOrganizationsRow() throws Exception {
        // The second row becomes E2 with template number TP1, and a template record 990641
        // numbered TP1 is added so that the number can be resolved to its id.
        String out = Jobs.run(RUN.replace("['SECOND','West','',", "['E2','West','TP1',")
                .replace("'bos_user'", "'eb_templateentity':[{'id':990641,'model':9906,'number':'TP1'}],'bos_user'"));
        assertTrue(out, out.contains("saved: eb_taskdecompose_entity {org=990612,") && out.contains("model=9906, templates=[{fbasedataid_id=990641,"));
    }
}
