package kd.epm.eb.common.taskdistributed;

public class TaskConstants {
    public static final String CompletionPolicy = "CompletionPolicy";
    public static final String TaskStatus = "TaskStatus";
}
