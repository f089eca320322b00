/*
 * Drives the reporting-task list plugin through one scripted session and checks the printed trace.
 * The session sets the model filter, makes selections, clicks toolbar buttons and follows a number
 * link. Jobs.run plays the actions in order against the given records, so each assertion depends
 * on state left by earlier steps. For example, the disable click acts on the two rows selected
 * just before it, and the last execute meets those rows already disabled.
 */
package kd.epm.eb.formplugin.regularreport;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportingTaskListPluginTest {
    @Test
    public void executeOpensTheParamsOfOneEnabledTaskThenDisableBlocksIt() throws Exception {
        // Task 13 belongs to model 97324, so setting the model to 7 keeps it out of the rows.
        // Selecting 11 alone lets execute open its parameters. Selecting 11 and 12 makes execute
        // ask for a single row, while disable then switches both.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.regularreport.ReportingTaskListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_reporting_task','controls':{'model':'kd.bos.form.field.BasedataEdit'},'fields':{'bos_list':{'model':'ref:epm_model'}},"
                + "'data':{'epm_model':[{'id':7,'number':'M1'}],'eb_integration_regrpt':[{'id':21,'number':'S1','status':true}],"
                + "'eb_reporting_task':[{'id':11,'number':'T1','model':{'id':7},'enable':'1','scheme':{'id':21},'bizmodel':{'id':5}},"
                + "{'id':12,'number':'T2','model':{'id':7},'enable':'1','scheme':{'id':21}},{'id':13,'number':'T3','model':{'id':97324},'enable':'1'}]},"
                + "'actions':[{'set':['model',7]},{'select':[11]},{'itemClick':['toolbarap','btn_execute']},{'select':[11,12]},"
                + "{'itemClick':['toolbarap','btn_execute']},{'itemClick':['toolbarap','btn_disable']},{'select':[11]},{'itemClick':['toolbarap','btn_execute']},"
                + "{'listHyperLinkClick':['number',1]}]}");
        // Only T1 carries a bizmodel, so the modal parameter form gets 5 from it beside model 7
        // and task id 11.
        assertTrue(out, out.contains("opened: eb_reporting_taskparam [Modal] {model=7, bizmodel=5, taskId=11}"));
        assertTrue(out, out.contains("tip: 请选择一行数据。\nsuccess: 启用/禁用成功。\ntip: 数据已为禁用状态。"));
        // Both rows selected before the disable click now show enable=0.
        assertTrue(out, Jobs.record(out, "rows: ", "number=T1,").contains("enable=0") && Jobs.record(out, "rows: ", "number=T2,").contains("enable=0"));
        // T3, of the other model, never appears in the printed rows.
        assertTrue(out, Jobs.record(out, "rows: ", "number=T3,").isEmpty());
        // A link on a task's number opens it for editing.
        assertTrue(out, out.contains("opened: eb_reporting_task [MainNewTabPage, EDIT, callback NEED_REFRESHLIST to") && out.contains("{pkId=12, KEY_MODEL_ID=7}"));
    }
}
