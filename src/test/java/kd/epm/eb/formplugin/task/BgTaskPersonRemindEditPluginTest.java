/*
 * Edits the message-reminder text of model 9981 by clicking two keyword nodes of a tree and then
 * OK, and checks what is saved. The saved content is the stored text with the two keywords
 * appended; a brace keyword the form does not know stops the save with a prompt.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskPersonRemindEditPluginTest {
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskPersonRemindEditPlugin','formId':'eb_taskpersonremindedit',"
            + "'params':{'modelId':9981},'fields':{'eb_taskpersonremindedit':{'text':'lang'}},'controls':{'treeviewmessage':'kd.bos.form.control.TreeView'},"
            + "'data':{'eb_task_msg_reminder':[{'id':99811,'model':9981,'messagecontent':'Do '}]},"
            + "'actions':[ACTIONS{'treeNodeClick':['treeviewmessage','10']},{'treeNodeClick':['treeviewmessage','12']},{'click':'btnok'}]}";

    @Test
    public void addsTheClickedKeywordsToTheModelsRemind() throws Exception {
        String out = Jobs.run(RUN.replace("ACTIONS", ""));
        // The stored content 'Do ' gets {taskname} and {org.name} appended by the two clicked
        // nodes.
        assertTrue(out, out.contains("saved: eb_task_msg_reminder {messagecontent=Do {taskname}{org.name}, model=9981, id=99811}"));
        assertTrue(out, out.contains("success: 保存成功。"));
        // A keyword the remind does not know is asked about before anything is saved.
        out = Jobs.run(RUN.replace("ACTIONS", "{'set':['text','Do {boss} ']},"));
        // {boss} is not a known keyword, so the form asks whether to treat it as plain text and
        // saves nothing.
        assertTrue(out, out.contains("提示内容输入的关键字：{boss}。系统无法识别，请确认是否按文本处理。"));
        assertFalse(out, out.contains("saved:"));
    }
}
