package kd.epm.eb.common.dispatchtask.context;

import java.util.Set;

public class TaskCancelDispatchContext {
    private Set<Long> orgIds;
    private Set<Long> executeSubTaskIds;

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void setExecuteSubTaskIds(Set<Long> executeSubTaskIds) {
        this.executeSubTaskIds = executeSubTaskIds;
    }
}
