/*
 * Carries, on top of the shared task context, the organisations and the sub tasks a cancel job
 * works on. Both sets are kept by reference and stay null until their setters run.
 */
package kd.epm.eb.common.dispatchtask.context;

import java.util.Set;

/** Cancels the dispatch of sub tasks to organisations. */
public class TaskCancelDispatchContext extends BaseTaskDispatchContext {
    private static final long serialVersionUID = 1L;

    private Set<Long> orgIds;
    private Set<Long> executeSubTaskIds;

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void setExecuteSubTaskIds(Set<Long> executeSubTaskIds) {
        this.executeSubTaskIds = executeSubTaskIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Set<Long> getExecuteSubTaskIds() {
        return executeSubTaskIds;
    }
}
