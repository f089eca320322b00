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
    @Test
    public void listsTheTasksAndAsksSupervisorViewForSupervisors() throws Exception {
        TaskTransferDto dto = new TaskTransferDto();
        dto.setTaskPackageName("Pack A");
        dto.setTaskName("Task A");
        dto.setOrgName("Org A");
        List<TaskTransferDto> tasks = new ArrayList<>();
        tasks.add(dto);
        HashMap<String, Object> param = new HashMap<>();
        param.put("taskTransferList", tasks);
        param.put("isSupervisorView", true);
        param.put("modelId", 9701L);
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgMyTaskTransferSettingPlugin','formId':'eb_mytask_transfer',"
                + "'params':{'taskParam':'" + SerializationUtils.serializeToBase64(param) + "'},"
                + "'controls':{'btnok':'kd.bos.form.control.Button'},'actions':[{'click':'btnok'}]}");
        assertTrue(out, out.contains("entryentity=[{task_package_name=Pack A, task_name=Task A, org_name=Org A}]"));
        assertTrue(out, out.contains("supervisors.visible = true") && out.contains("receiver.visible = false"));
        assertTrue(out, out.contains("tip: 请选择接收监督人。"));
    }
}
