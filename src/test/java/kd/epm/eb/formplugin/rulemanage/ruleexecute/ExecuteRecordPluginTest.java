/*
 * Runs the execute record list on two selected records of model 97000000001, then cancels,
 * downloads their logs and deletes them after confirming. A third record, C3, belongs to another
 * model.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExecuteRecordPluginTest {
    @Test
    public void cancelsOnlyARunningRecordThenDownloadsAndDeletesTheChosenOnes() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRecordPlugin','formId':'bos_list',"
                + "'billFormId':'eb_executecaserecord','params':{'MODELID':97000000001},'data':{'eb_executecaserecord':["
                + "{'id':97000000011,'model':97000000001,'casename':'C1','executestatus':'0','executelog':'line1'},"
                + "{'id':97000000012,'model':97000000001,'casename':'C2','executestatus':'1','executelog':'line2'},"
                + "{'id':97000000013,'model':97000000002,'casename':'C3','executestatus':'0'}]},"
                + "'actions':[{'select':[97000000011,97000000012]},{'itemClick':['toolbarap','cancelexecute']},{'itemClick':['toolbarap','downloadlog']},"
                + "{'itemClick':['toolbarap','delete']},{'confirm':{'callBackId':'delete_comfirm','result':'Yes'}}]}");
        // C2, whose status is 1 rather than 0, is refused the cancel with this tip.
        assertTrue(out, out.contains("tip: 非执行中的记录不允许修改为取消执行。"));
        // C1 (status 0) is saved with status 4 and canceller 1.
        assertTrue(out, out.contains("id=97000000011, casename=C1, executestatus=4, cancelor=1}"));
        assertFalse(out, out.contains("saved: eb_executecaserecord {executelog=line2"));
        // Three pieces mean the download action appears twice, once for each selected record.
        assertTrue(out, out.split("client action: download tempfile/download.do").length == 3);
        // Both records are deleted in selection order once the delete is confirmed with Yes.
        assertTrue(out, out.contains("deleted: eb_executecaserecord 97000000011\ndeleted: eb_executecaserecord 97000000012\n"));
        // The list ends empty, so C3 of the other model is never shown.
        assertTrue(out, out.contains("rows: []"));
    }
}
