/*
 * Runs the reminder message task with the executors, the sender and the message text passed as
 * Base64 serialised parameters, and checks that one message goes from sender 5 to both executors.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class MessageCalTaskNewTest {
    @Test
    public void sendsTheMessageToAllExecutorsFromTheGivenSender() throws Exception {
        // A LinkedHashSet keeps 11 before 12, the order the assertion expects.
        Set<String> executors = new LinkedHashSet<>();
        executors.add("11");
        executors.add("12");
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.task.MessageCalTaskNew','params':{"
                + "'executorid':'" + SerializationUtils.serializeToBase64(executors) + "','sendid':'5',"
                + "'message':'" + SerializationUtils.serializeToBase64(new LocaleString("please report")) + "'}}");
        assertTrue(out, out.contains("task done:"));
        // The message carries the LocaleString text and is tagged with eb_task_msg_reminder.
        assertTrue(out, out.contains("sent: message 消息提醒: please report from 5 to [11, 12] (eb_task_msg_reminder)"));
    }
}
