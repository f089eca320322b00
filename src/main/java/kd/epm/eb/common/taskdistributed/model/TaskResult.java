/*
 * Records a task outcome that callers can build only through the success and failure factories,
 * because the constructor is private. A success always leaves the error message null.
 */
package kd.epm.eb.common.taskdistributed.model;

import java.io.Serializable;

/** The outcome of a task: the task id, whether it succeeded, its result and the error message. */
public class TaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There are no setters, so an instance is fixed once built. Serializing it also needs the
     * result object itself to be serializable.
     */
    private final Long taskId;
    private final boolean success;
    private final Object result;
    private final String errorMessage;

    private TaskResult(Long taskId, boolean success, Object result, String errorMessage) {
        this.taskId = taskId;
        this.success = success;
        this.result = result;
        this.errorMessage = errorMessage;
    }

    public static TaskResult success(Long taskId, Object result) {
        return new TaskResult(taskId, true, result, null);
    }

    /**
     * Unlike success, failure also stores whatever result object is passed, so a failed outcome
     * may still return a non-null getResult.
     */
    public static TaskResult failure(Long taskId, Object result, String errorMessage) {
        return new TaskResult(taskId, false, result, errorMessage);
    }

    public Long getTaskId() {
        return taskId;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
