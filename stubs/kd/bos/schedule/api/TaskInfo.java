// Stand-in for the host platform: the state of a task run.
package kd.bos.schedule.api;

import java.io.Serializable;

public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean taskEnd;

    public TaskInfo(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }
}
