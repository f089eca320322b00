package kd.epm.eb.common.dispatchtask.context;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class TaskDispatchContext {
    private boolean taskPackageEntryRow;
    private Set<Long> subTaskIds;
    private Set<Long> executeOrgIds;
    private Set<Long> selDispatchedOrgIds;
    private Map<String,DynamicObject> taskDispatchRecord;

    public void setTaskPackageEntryRow(boolean taskPackageEntryRow) {
        this.taskPackageEntryRow = taskPackageEntryRow;
    }

    public void setSubTaskIds(Set<Long> subTaskIds) {
        this.subTaskIds = subTaskIds;
    }

    public void setExecuteOrgIds(Set<Long> executeOrgIds) {
        this.executeOrgIds = executeOrgIds;
    }

    public void setSelDispatchedOrgIds(Set<Long> selDispatchedOrgIds) {
        this.selDispatchedOrgIds = selDispatchedOrgIds;
    }

    public void setTaskDispatchRecord(Map<String,DynamicObject> taskDispatchRecord) {
        this.taskDispatchRecord = taskDispatchRecord;
    }
}
