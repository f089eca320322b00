package kd.epm.eb.common.dispatchtask.context;

import java.util.Set;

/** Dispatches decomposition records (eb_taskdecompose_entity) of a task, decomposed from an organisation. */
public class TaskDecomposeDispatchContext extends BaseTaskDispatchContext {
    private static final long serialVersionUID = 1L;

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

    public Long getTaskId() {
        return taskId;
    }

    public Set<Long> getNeedDecomposeIds() {
        return needDecomposeIds;
    }

    /** The organisation the records are decomposed from. */
    public Long getToOrgId() {
        return toOrgId;
    }
}
