/*
 * Holds one submitted task: its fixed type, key and priority, an opaque parameter, the completion
 * policy, and the status, counts and result. TaskService writes these while running the task, and
 * readers such as queryTask read them from other threads. The progress fields are volatile so
 * those readers see the latest values. Incrementing a counter takes a separate get and set, which
 * TaskService does while holding this object's monitor.
 */
package kd.epm.eb.common.taskdistributed.model;

import kd.epm.eb.common.taskdistributed.TaskConstants;

/** A task as submitted: split into sub tasks, whose outcomes it counts. */
public class MasterTask {
    /**
     * Null until TaskService.submitTask assigns it.
     */
    private Long id;
    private final TaskType taskType;
    private final String taskKey;
    private final int priority;
    private Object taskParam;
    /**
     * ALL_COMPLETE unless it is set otherwise, so every sub task runs even after failures.
     */
    private TaskConstants.CompletionPolicy completionPolicy = TaskConstants.CompletionPolicy.ALL_COMPLETE;
    /**
     * Starts as WAITING, and submitTask sets WAITING again when the task is taken.
     */
    private volatile TaskConstants.TaskStatus status = TaskConstants.TaskStatus.WAITING;
    /**
     * Set from the size of the splitter's list once splitting succeeds. Canceled sub tasks are
     * included, so succeeded plus failed can be less than the total.
     */
    private volatile int totalTask;
    private volatile int succeedTask;
    private volatile int failedTask;
    private volatile TaskResult taskResult;

    public MasterTask(TaskType taskType, String taskKey, int priority) {
        this.taskType = taskType;
        this.taskKey = taskKey;
        this.priority = priority;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public int getPriority() {
        return priority;
    }

    public Object getTaskParam() {
        return taskParam;
    }

    public void setTaskParam(Object taskParam) {
        this.taskParam = taskParam;
    }

    public TaskConstants.CompletionPolicy getCompletionPolicy() {
        return completionPolicy;
    }

    public void setCompletionPolicy(TaskConstants.CompletionPolicy completionPolicy) {
        this.completionPolicy = completionPolicy;
    }

    public TaskConstants.TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskConstants.TaskStatus status) {
        this.status = status;
    }

    public int getTotalTask() {
        return totalTask;
    }

    public void setTotalTask(int totalTask) {
        this.totalTask = totalTask;
    }

    public int getSucceedTask() {
        return succeedTask;
    }

    public void setSucceedTask(int succeedTask) {
        this.succeedTask = succeedTask;
    }

    public int getFailedTask() {
        return failedTask;
    }

    public void setFailedTask(int failedTask) {
        this.failedTask = failedTask;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }
}
