/*
 * Holds one unit of a split master task: its identity and input fields are fixed at construction,
 * while status (WAITING at first) and result (null at first) are replaced through setters. Status
 * and result are volatile, so a value one thread sets is seen by the others, though the two are
 * separate writes.
 */
package kd.epm.eb.common.taskdistributed.model;

import java.util.concurrent.atomic.AtomicLong;

import kd.epm.eb.common.taskdistributed.TaskConstants;

/** One piece of a master task: its key, its parameter (JSON), its order and its outcome. */
public class SubTask {
    /**
     * Shared by every instance in the JVM. It starts at the class-load millisecond count times
     * 1000 and steps by one: a load at 5 ms gives ids 5001, 5002 and so on. A JVM loading even 1
     * ms later starts 1000 higher.
     */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    private final Long id;
    private final TaskType taskType;
    private final Long masterTaskId;
    private final String taskKey;
    private final String taskParam;
    private final int seq;
    private final int priority;
    private volatile TaskConstants.TaskStatus status = TaskConstants.TaskStatus.WAITING;
    private volatile TaskResult taskResult;

    public SubTask(TaskType taskType, Long masterTaskId, String taskKey, String taskParam, int seq, int priority) {
        this.id = IDS.incrementAndGet();
        this.taskType = taskType;
        this.masterTaskId = masterTaskId;
        this.taskKey = taskKey;
        this.taskParam = taskParam;
        this.seq = seq;
        this.priority = priority;
    }

    public Long getId() {
        return id;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public Long getMasterTaskId() {
        return masterTaskId;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public String getTaskParam() {
        return taskParam;
    }

    public int getSeq() {
        return seq;
    }

    public int getPriority() {
        return priority;
    }

    public TaskConstants.TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskConstants.TaskStatus status) {
        this.status = status;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }
}
