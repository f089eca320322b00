package kd.epm.eb.common.dispatchtask.context;

import java.util.Set;

public class TaskDecomposeDispatchContext {
    private Long taskId;
    private Set<Long> needDecomposeIds;

    private Long toOrgId;
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setNeedDecomposeIds(Set<Long> needDecomposeIds) {
        this.needDecomposeIds = needDecomposeIds;
    }

    public void setToOrgId(Long toOrgId) {
        this.toOrgId = toOrgId;
    }
}
