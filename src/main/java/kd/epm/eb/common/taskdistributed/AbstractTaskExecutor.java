package kd.epm.eb.common.taskdistributed;

import java.util.List;

import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;

/** Runs the sub tasks of one task type, and sums up the master task when all have run. */
public abstract class AbstractTaskExecutor {

    protected final TaskType taskType;

    protected AbstractTaskExecutor(TaskType taskType) {
        this.taskType = taskType;
    }

    /**
     * Called before each sub task runs. A result other than null decides the sub task without
     * running it; null lets it run.
     */
    public TaskResult beforeExecute(MasterTask masterTask, SubTask subTask) {
        return null;
    }

    public abstract TaskResult execute(SubTask subTask) throws InterruptedException;

    /** Seconds a sub task may run. */
    public int getTimeout(SubTask subTask) {
        return taskType.getTimeout();
    }

    /** Called after each sub task, with the master task's counts already updated. */
    public void afterExecute(MasterTask masterTask, SubTask subTask, TaskResult taskResult) {
    }

    /** The master task's result: a success when every sub task succeeded. */
    public TaskResult completeTask(MasterTask masterTask, List<SubTask> subTasks) {
        StringBuilder errors = new StringBuilder();
        for (SubTask subTask : subTasks) {
            TaskResult result = subTask.getTaskResult();
            if (result != null && !result.isSuccess() && result.getErrorMessage() != null) {
                if (errors.length() > 0) {
                    errors.append(';');
                }
                errors.append(result.getErrorMessage());
            }
        }
        return masterTask.getFailedTask() == 0 ? TaskResult.success(masterTask.getId(), null)
                : TaskResult.failure(masterTask.getId(), null, errors.toString());
    }
}
