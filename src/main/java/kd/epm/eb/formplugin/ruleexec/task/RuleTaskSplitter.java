/*
 * Splits a master task into one sub-task per RuleTaskParam in its parameter list, encoding each as
 * JSON for RuleTaskExecutor. Each sub-task takes the master's type, id and priority plus its own
 * list index.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.taskdistributed.TaskSplitter;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;

public class RuleTaskSplitter implements TaskSplitter {

    @SuppressWarnings("unchecked")
    @Override
    public List<SubTask> split(MasterTask masterTask) {

        List<SubTask> subTasks = new ArrayList<>(10);
        // Relies on the master task's parameter being a list of RuleTaskParam; a null list yields
        // no sub-tasks.
        List<RuleTaskParam> taskParamList = (List<RuleTaskParam>) masterTask.getTaskParam();
        if (taskParamList == null)
            return subTasks;
        for (int i = 0; i < taskParamList.size(); i++) {
            RuleTaskParam ruleTaskParam = taskParamList.get(i);
            // The key and sequence both come from the list index, so the third parameter becomes
            // "sub_2" with index 2.
            String taskKey = "sub_" + i;
            SubTask subTask = new SubTask(masterTask.getTaskType(), masterTask.getId(),
                    taskKey, SerializationUtils.toJsonString(ruleTaskParam), i, masterTask.getPriority());
            subTasks.add(subTask);
        }
        return subTasks;
    }

}
