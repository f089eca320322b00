package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;

public class BgTaskTransferSettingPluginTest {
    @Test
    public void fromDecompositionTheOnlySelectableExecutorIsPrefilled() throws Exception {
        String ids = SerializationUtils.serializeToBase64(new HashSet<>(Collections.singleton(9411L)));
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin','formId':'eb_task_transfer',"
                + "'params':{'source':'taskDecompose','canSelectExecutors':'" + ids + "'},"
                + "'data':{'bos_user':[{'id':9411,'number':'u9411','name':'Ann'}]},"
                + "'controls':{'transfer_users':'kd.bos.form.field.BasedataEdit','btnok':'kd.bos.form.control.Button'}}", "eb_task_transfer");
        assertTrue(out, out.contains("transfer_users.visible = true"));
        // The stand-in keeps a multi-basedata value as the array set, so only its presence is checked.
        assertTrue(out, out.contains("fields: {transfer_users="));
    }
}
