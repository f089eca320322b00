package kd.epm.eb.common.taskdistributed;

public class TaskService {

}
