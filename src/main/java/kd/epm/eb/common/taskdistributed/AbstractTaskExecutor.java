package kd.epm.eb.common.taskdistributed;

public class AbstractTaskExecutor {
}
