package kd.epm.eb.common.taskdistributed.model;

public class TaskResult {

}
