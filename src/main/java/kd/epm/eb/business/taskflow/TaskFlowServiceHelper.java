package kd.epm.eb.business.taskflow;

public class TaskFlowServiceHelper {
}
