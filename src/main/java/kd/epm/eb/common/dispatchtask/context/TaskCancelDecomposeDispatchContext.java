package kd.epm.eb.common.dispatchtask.context;

import java.util.Set;

public class TaskCancelDecomposeDispatchContext {
    private Long taskId;
    private Set<Long> needCancelIds;

    private Long toOrgId;
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setNeedCancelIds(Set<Long> needCancelIds) {
        this.needCancelIds = needCancelIds;
    }

    public void setToOrgId(Long toOrgId) {
        this.toOrgId = toOrgId;
    }
}
