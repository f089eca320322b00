package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskTransferSettingNewPluginTest {
    @Test
    public void okWithoutNewExecutorOrSupervisorAsksForOne() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskTransferSettingNewPlugin','formId':'eb_tasktransfer',"
                + "'params':{'modelId':9201},'controls':{'btnok':'kd.bos.form.control.Button'},'actions':[{'click':'btnok'}]}");
        assertTrue(out, out.contains("tip: 请选择执行人或监督人。"));
        assertFalse(out, out.contains("returned:"));
    }
}
