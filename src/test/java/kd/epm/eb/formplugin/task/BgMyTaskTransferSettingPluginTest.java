/*
 * Opens the task transfer form with a serialized parameter and presses OK after the given actions.
 * In supervisor view, the supervisor field is shown, the receiver is hidden, and OK without a
 * supervisor gives a tip. Otherwise a receiver is set, and OK saves a transfer record and sends a
 * message to that receiver.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;

public class BgMyTaskTransferSettingPluginTest {
    /**
     * Two TaskTransferDto entries, the supervisor flag and model id 9701 go into a HashMap that is
     * Base64-serialized into taskParam; actions sits directly before the OK click, so a non-empty
     * value must end with a comma.
     */
    private static String run(boolean supervisorView, String actions) throws Exception {
        List<TaskTransferDto> tasks = new ArrayList<>();
        for (String name : new String[]{"A", "B"}) {
            TaskTransferDto dto = new TaskTransferDto();
            dto.setTaskPackageName("Pack " + name);
            dto.setTaskName("Task " + name);
            dto.setOrgName("Org " + name);
            tasks.add(dto);
        }
        HashMap<String, Object> param = new HashMap<>();
        // The grid rows are expected in list order, A before B.
        param.put("taskTransferList", tasks);
        param.put("isSupervisorView", supervisorView);
        param.put("modelId", 9701L);
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgMyTaskTransferSettingPlugin','formId':'eb_mytask_transfer',"
                + "'params':{'taskParam':'" + SerializationUtils.serializeToBase64(param) + "'},"
                + "'controls':{'btnok':'kd.bos.form.control.Button'},'actions':[" + actions + "{'click':'btnok'}]}");
    }

    @Test
    public void listsTheTasksAndAsksSupervisorViewForSupervisors() throws Exception {
        String out = run(true, "");
        assertTrue(out, out.contains("entryentity=[{task_package_name=Pack A, task_name=Task A, org_name=Org A}, "
                + "{task_package_name=Pack B, task_name=Task B, org_name=Org B}]"));
        assertTrue(out, out.contains("supervisors.visible = true") && out.contains("receiver.visible = false"));
        assertTrue(out, out.contains("tip: 请选择接收监督人。"));
    }

    @Test
    public void savesTheTransferAndTellsTheReceiver() throws Exception {
        String out = run(false, "{'set':['receiver',{'id':9702,'name':'Li'}]},");
        // Cuts the saved record from its prefix to the end of that line, so the field checks
        // cannot match text from other output lines.
        String saved = out.substring(out.indexOf("saved: eb_tasktransfer_record {"));
        saved = saved.substring(0, saved.indexOf('\n'));
        // The bill number ends in digits; model comes from the parameter, executor from the chosen
        // receiver, and transfer_user is user 1.
        assertTrue(out, saved.matches(".*billno=EB_TASKTRANSFER_RECORD-\\d+.*") && saved.contains("billstatus=A") && saved.contains("model=9701")
                && saved.contains("executor=9702") && saved.contains("transfer_user=1"));
        // There is one entry row per DTO, numbered 1 and 2.
        assertTrue(out, out.contains("entryentity=[{seq=1,") && out.contains("{seq=2,"));
        // The message goes out from the product's thread pool; the run waits for it.
        assertTrue(out, out.contains("sent: message 预算编制任务转交确认: user1将") && out.contains("的任务转交给你\n转交原因： from 1 to [9702]"));
    }
}
