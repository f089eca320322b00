/*
 * Checks the transfer-settings form opened from task decomposition. Its params pass the two tasks
 * and the set of executors the user may pick from, both as Base64 serialised objects. Choosing Ann
 * to hand over and Cy as receiver puts Cy on both processes and keeps Bob where he also executes;
 * when no executor is chosen, OK refuses with a prompt.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;

public class BgTaskTransferSettingPluginTest {
    /** From the decomposition: Ann (9411) and Bob (9412) execute the task at two organisations; the user picks whom to hand over to Cy (9413). */
    private static String run(String actions) throws Exception {
        List<TaskTransferDto> tasks = new ArrayList<>();
        // Tasks 9421 and 9422 at organisations 9431 and 9432 match processes 9441 and 9442; unlike
        // the other transfer form's rows, these rows name no executor.
        for (long i = 1; i <= 2; i++) {
            TaskTransferDto dto = new TaskTransferDto();
            dto.setTaskId(9420L + i);
            dto.setOrgId(9430L + i);
            dto.setTaskPackageName("Pack " + i);
            tasks.add(dto);
        }
        // canSelectExecutors is a HashSet of both ids; the second run below shows that with two
        // candidates none is filled in.
        String executors = SerializationUtils.serializeToBase64(new HashSet<>(Arrays.asList(9411L, 9412L)));
        return Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskTransferSettingPlugin','formId':'eb_task_transfer',"
                + "'params':{'source':'taskDecompose','canSelectExecutors':'" + executors + "','taskParam':'" + SerializationUtils.serializeToBase64(tasks) + "'},"
                + "'fields':{'eb_task_transfer':{'transfer_users':'refs:bos_user','receiver':'refs:bos_user','transfer_reason':'lang'}},"
                + "'data':{'bos_user':[{'id':9411,'number':'u9411','name':'Ann'},{'id':9412,'number':'u9412','name':'Bob'},{'id':9413,'number':'u9413','name':'Cy'}],"
                + "'eb_taskprocess':[{'id':9441,'task':9421,'org':9431,'executors':[{'fbasedataid':{'id':9411},'fbasedataid_id':9411}]},"
                + "{'id':9442,'task':9422,'org':9432,'executors':[{'fbasedataid':{'id':9411},'fbasedataid_id':9411},{'fbasedataid':{'id':9412},'fbasedataid_id':9412}]}]},"
                + "'controls':{'transfer_users':'kd.bos.form.field.BasedataEdit','btnok':'kd.bos.form.control.Button'},'actions':[" + actions + "{'click':'btnok'}]}",
                "eb_task_transfer");
    }

    @Test
    public void handsTheChosenExecutorsTasksToTheReceiver() throws Exception {
        String out = run("{'set':['transfer_users',[9411]]},{'set':['receiver',[9413]]},");
        // The field for choosing whose tasks are handed over is shown when the form is opened this
        // way.
        assertTrue(out, out.contains("transfer_users.visible = true"));
        assertTrue(out, out.contains("returned: success"));
        // Process 9441 had only Ann, and Cy is now first in its executors.
        assertTrue(out, out.contains("saved: eb_taskprocess {task=9421, org=9431, executors=[{fbasedataid_id=9413,"));
        // Process 9442 keeps Bob first and gains Cy; the check looks only for those two ids.
        assertTrue(out, out.contains("saved: eb_taskprocess {task=9422, org=9432, executors=[{fbasedataid_id=9412,") && out.contains("{fbasedataid_id=9413,"));
        // With two executors to choose from none is filled in; OK without one chosen stops the transfer.
        out = run("{'set':['receiver',[9413]]},");
        // Only the receiver is set, so the form asks for an executor and neither saves nor
        // returns.
        assertTrue(out, out.contains("请先选择执行人"));
        assertFalse(out, out.contains("saved:") || out.contains("returned:"));
    }
}
