/*
 * Checks that the message record list reads a QFilter passed Base64-serialised in its params and
 * shows only the rows that match it.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.Jobs;

public class TaskMessageRecordListPluginTest {
    @Test
    public void listsOnlyTheRecordsOfThePassedFilter() throws Exception {
        // The filter task = 'a' keeps record 9501 and drops record 9502.
        String filter = SerializationUtils.serializeToBase64(new QFilter("task", "=", "a"));
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.task.TaskMessageRecordListPlugin','formId':'bos_list',"
                + "'billFormId':'eb_task_msgrecord','params':{'QFilter':'" + filter + "'},"
                + "'data':{'eb_task_msgrecord':[{'id':9501,'task':'a'},{'id':9502,'task':'b'}]}}");
        // Only the row whose task is 'a' is listed.
        assertTrue(out, out.contains("rows: [{task=a, id=9501}]"));
    }
}
