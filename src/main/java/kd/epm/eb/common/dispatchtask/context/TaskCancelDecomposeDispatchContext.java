package kd.epm.eb.common.dispatchtask.context;

import java.util.Set;

public class TaskCancelDecomposeDispatchContext {
    private Long taskId;
    private Set<Long> needCancelIds;

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setNeedCancelIds(Set<Long> needCancelIds) {
        this.needCancelIds = needCancelIds;
    }
}
