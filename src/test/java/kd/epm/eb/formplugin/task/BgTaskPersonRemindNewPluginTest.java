/*
 * Sends reminders from the person-remind form: parentParamsValues carries rows of task id,
 * receiver, sender and the names to fill into the message. On OK each receiver gets the message
 * template with its row's model, organisation and task names filled in, while placeholders that
 * have no value stay as they are. A timed send set in the past is refused.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskPersonRemindNewPluginTest {
    /**
     * Receiver 1 holds one row, task 1; receiver 2 holds two rows, task 1 with no names and task 2
     * with West's names.
     */
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskPersonRemindNewPlugin','formId':'eb_taskpersonremind','params':{'modelId'"
            + ":9971,'parentParamsValues':'[{\\\"id\\\":\\\"1\\\",\\\"receiver\\\":\\\"1\\\",\\\"sendid\\\":\\\"9\\\",\\\"model.name\\\":\\\"Plan"
            + "\\\",\\\"org.name\\\":\\\"East\\\",\\\"taskname\\\":\\\"T1\\\"},{\\\"id\\\":\\\"1\\\",\\\"receiver\\\":\\\"2\\\",\\\"sendid\\\":\\\"9\\\"},{\\\"id\\\":\\\"2\\\",\\\"receiver\\\":\\\"2\\\",\\\"sendid\\\":\\\""
            + "9\\\",\\\"model.name\\\":\\\"Plan\\\",\\\"org.name\\\":\\\"West\\\",\\\"taskname\\\":\\\"T1\\\"}]'},'entries':{'entryentity':['exe"
            + "cutors','message','sendid']},'fields':{'eb_taskpersonremind':{'executors':'refs:bos_user','message':'lang','datetiming':'bool','da"
            + "tetimefield':'date'}},'data':{'bos_user':[{'id':1,'name':'Ann'},{'id':2,'name':'Bob'},{'id':9,'name':'Boss'}]},'actions':[TIMED{'c"
            + "lick':'btnok'}]}";

    @Test
    public void sendsEachExecutorTheRemindFilledWithItsTask() throws Exception {
        String out = Jobs.run(RUN.replace("TIMED", ""));
        // Receiver 1 gets one line, with East filled in; the sender 9 comes from sendid.
        assertTrue(out, out.contains("sent: message 消息提醒: Plan（{model.number}）下的East（{org.number}）存在{datatype.name}-{catalog}-{version.name}的T1任务需要您尽快处理。 from 9 to [1]"));
        // Receiver 2's message joins one filled line per row with a newline, and the second line
        // is West's.
        assertTrue(out, out.contains("的T1任务需要您尽快处理。\nPlan（{model.number}）下的West（{org.number}）存在{datatype.name}-{catalog}-{version.name}的T1任务需要您尽快处理。 from 9 to [2]"));
        // On success the form returns a value to its caller that starts with taskmessageremin.
        assertTrue(out, out.contains("returned: taskmessageremin"));
        // A timed remind in the past is refused.
        out = Jobs.run(RUN.replace("TIMED", "{'set':['datetiming',true]},{'set':['datetimefield','2020-01-01 10:00:00']},"));
        // With datetiming on and a start time long past, the form reports an error and sends
        // nothing.
        assertTrue(out, out.contains("error: 开始时间早于当前时间，请重新设置。"));
        assertFalse(out, out.contains("sent:"));
    }
}
