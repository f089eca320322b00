/*
 * Clicks refresh on the master task info form and checks that the shown status JSON names the
 * local instance and cluster and has submitted and running task counts.
 */
package kd.epm.eb.formplugin.taskdistributed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MasterTaskInfoPluginTest {
    @Test
    public void showsTheInstanceThenTheTaskServicesStatus() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.taskdistributed.MasterTaskInfoPlugin','formId':'eb_mastertaskinfo',"
                + "'actions':[{'click':'btn_refresh'}]}").replace("\r", "");
        assertTrue(out, out.contains("taskinfo={\n\t\"InstanceId\":\"local\",\n\t\"ClusterName\":\"local\","));
        assertTrue(out, out.contains("\t\"SubmittedTasks\":"));
        assertTrue(out, out.contains("\t\"RunningTasks\":"));
    }
}
