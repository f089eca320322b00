package kd.epm.eb.common.taskdistributed;

/** States and policies of distributed tasks. */
public class TaskConstants {

    /** What a master task does when a sub task fails. */
    public enum CompletionPolicy {
        /** Stop at the first failure. */
        FAST_FAIL,
        /** Run every sub task. */
        ALL_COMPLETE
    }

    public enum TaskStatus {
        WAITING,
        RUNNING,
        COMPLETED,
        PARTIAL_SUCCESS,
        FAILED,
        CANCELED
    }
}
