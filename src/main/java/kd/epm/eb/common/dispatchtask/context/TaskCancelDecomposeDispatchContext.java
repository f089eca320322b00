package kd.epm.eb.common.dispatchtask.context;

import java.util.Set;

/** Cancels decomposition records (eb_taskdecompose_entity) of a task that were dispatched from an organisation. */
public class TaskCancelDecomposeDispatchContext extends BaseTaskDispatchContext {
    private static final long serialVersionUID = 1L;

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

    public Long getTaskId() {
        return taskId;
    }

    public Set<Long> getNeedCancelIds() {
        return needCancelIds;
    }

    /** The organisation the records were decomposed from. */
    public Long getToOrgId() {
        return toOrgId;
    }
}
