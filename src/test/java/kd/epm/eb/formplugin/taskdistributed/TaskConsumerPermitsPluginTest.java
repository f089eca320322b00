package kd.epm.eb.formplugin.taskdistributed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/**
 * Sets a consumer's permits to 7 on the permits form and clicks set. It checks the values now in
 * effect for REPORT_EXPORT_ORG and the local instance status shown next to them.
 */
public class TaskConsumerPermitsPluginTest {
    @Test
    public void setPermitsOfAConsumerAndShowsTheValuesInEffect() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.taskdistributed.TaskConsumerPermitsPlugin','formId':'eb_taskpermits',"
                + "'actions':[{'set':['permits',7,2]},{'click':'btn_set'}]}");
        // Permits show the 7 set above, while corepoolsize keeps 4.
        assertTrue(out, out.contains("{consumername=REPORT_EXPORT_ORG, corepoolsize=4, permits=7}"));
        // The output also shows the status of the instance the new permits apply to.
        assertTrue(out, out.contains("\"InstanceId\":\"local\""));
    }
}
