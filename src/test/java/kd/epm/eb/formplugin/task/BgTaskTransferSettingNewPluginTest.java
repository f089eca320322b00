/*
 * Opens the transfer settings page with two tasks to hand over, sets the new executors as a chosen
 * user and clicks OK. It then checks what is returned, saved and sent.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;

public class BgTaskTransferSettingNewPluginTest {
    /**
     * Builds the taskParam the page reads: two TaskTransferDto entries serialized to Base64, each
     * naming a task, an organisation and executor "1". The user argument picks the current user,
     * and the given actions run before the closing click on btnok.
     */
    private static String run(int user, String actions) throws Exception {
        List<TaskTransferDto> tasks = new ArrayList<>();
        // i = 1 gives task 9811 with org 9821 and i = 2 gives task 9812 with org 9822, the pairs
        // of task processes 9831 and 9832 in the data, both run by user 1.
        for (long i = 1; i <= 2; i++) {
            TaskTransferDto dto = new TaskTransferDto();
            dto.setTaskId(9810L + i);
            dto.setOrgId(9820L + i);
            dto.setTaskPackageName("Pack " + i);
            dto.setExecutorIds("1");
            tasks.add(dto);
        }
        return Jobs.run("{'user':" + user + ",'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskTransferSettingNewPlugin','formId':'eb_tasktransfer',"
                + "'params':{'modelId':9201,'taskParam':'" + SerializationUtils.serializeToBase64(tasks) + "'},"
                + "'fields':{'eb_tasktransfer':{'newexecutors':'refs:bos_user','newsupervisors':'refs:bos_user','transfer_reason':'lang'}},"
                + "'data':{'bos_user':[{'id':1,'name':'Wang'},{'id':9702,'name':'Li'}],'eb_taskprocess':["
                + "{'id':9831,'task':9811,'org':9821,'executors':[{'fbasedataid':{'id':1},'fbasedataid_id':1}]},{'id':9832,'task':9812,'org':9822,'executors':[{'fbasedataid':{'id':1},'fbasedataid_id':1}]}]},"
                + "'controls':{'btnok':'kd.bos.form.control.Button'},'actions':[" + actions + "{'click':'btnok'}]}");
    }

    @Test
    public void handsTheTasksToTheNewExecutor() throws Exception {
        String out = run(1, "{'set':['newexecutors',[9702]]},");
        assertTrue(out, out.contains("returned: success"));
        assertTrue(out, out.contains("saved: eb_taskprocess {task=9811, org=9821, executors=[{fbasedataid_id=9702,"));
        assertTrue(out, out.contains("saved: eb_taskprocess {task=9812, org=9822, executors=[{fbasedataid_id=9702,"));
        // The message names the old executor 1 and the new list [9702].
        assertTrue(out, out.contains("sent: message 预算编制任务转交确认: user1将") && out.contains(" from 1 to [9702]"));
    }

    @Test
    public void aUserWhoIsNeitherAnExecutorNorAModelManagerHandsNothingOver() throws Exception {
        // User 9702 is not an executor of either process and the data holds no model permission
        // for it, so the tip is expected and nothing is returned, saved or sent.
        String out = run(9702, "{'set':['newexecutors',[9702]]},");
        assertTrue(out, out.contains("tip: 任务原有执行人或监督人不包含当前用户。"));
        assertFalse(out, out.contains("returned:") || out.contains("saved:") || out.contains("sent:"));
    }

    @Test
    public void okWithoutNewExecutorOrSupervisorAsksForOne() throws Exception {
        // With no set action, neither newexecutors nor newsupervisors has a value when OK is
        // clicked.
        String out = run(1, "");
        assertTrue(out, out.contains("tip: 请选择执行人或监督人。"));
        assertFalse(out, out.contains("returned:"));
    }
}
