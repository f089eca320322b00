/*
 * Runs the message reminder task as a job over three message records. It checks that the task
 * sends the records whose receive date falls in the current hour, each from its sender to its one
 * receiver, and leaves the other record alone.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class TaskMessageRemindTaskTest {
    @Test
    public void sendsTheRemindersDueThisHourOnly() throws Exception {
        // This is the current hour with minutes and seconds set to zero. At 14:37 it gives the
        // date followed by 14:00:00, and records 1 and 2 both get that value as their receive
        // date.
        String hour = new SimpleDateFormat("yyyy-MM-dd HH:00:00").format(new Date());
        String out = Jobs.run("{'kind':'task','plugin':'kd.epm.eb.formplugin.task.TaskMessageRemindTask','data':{'eb_taskmessage_record':["
                + "{'id':1,'message':'please report','receiver':{'id':11},'sender':{'id':5},'receivedate':'" + hour + "'},"
                + "{'id':2,'message':'second call','receiver':{'id':12},'sender':{'id':5},'receivedate':'" + hour + "'},"
                + "{'id':3,'message':'later','receiver':{'id':13},'sender':{'id':5},'receivedate':'2020-01-01 10:00:00'}]}}");
        // The expected line joins the fixed prefix, the message text, the sender id 5 and the
        // receiver ids in brackets.
        assertTrue(out, out.contains("sent: message 消息提醒: please report from 5 to [11]"));
        assertTrue(out, out.contains("sent: message 消息提醒: second call from 5 to [12]"));
        // Record 3's receive date lies in a past hour, so none of its text may appear anywhere in
        // the output.
        assertFalse(out, out.contains("later"));
    }
}
