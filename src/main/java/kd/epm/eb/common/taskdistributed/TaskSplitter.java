package kd.epm.eb.common.taskdistributed;

public interface TaskSplitter {
}
