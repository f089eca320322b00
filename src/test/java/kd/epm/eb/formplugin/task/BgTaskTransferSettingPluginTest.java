package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskTransferSettingPluginTest {
    @Test
    public void theTransferPageIsBehindTheLicenceGate() throws Exception {
        // the task transfer (eb_task_transfer) is a licensed form of the budget application (bgmd): the host's licence refuses it
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin','formId':'eb_task_transfer','controls':{'transfer_users':'kd.bos.form.field.BasedataEdit'},'params':{'source':'taskDecompose'}}");
        assertTrue(out, out.contains("open cancelled: eb_task_transfer") && out.contains("No licence is available on this host."));
    }
}
