/*
 * Carries, on top of the shared task context, the sub tasks, organisations and prepared eb_taskorg
 * records that one dispatch job needs. Every reference field stays null until its setter runs, and
 * the flag defaults to false.
 */
package kd.epm.eb.common.dispatchtask.context;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Dispatches sub tasks to organisations: the dispatch records to write (eb_taskorg), keyed
 * "subTaskId_orgId".
 */
public class TaskDispatchContext extends BaseTaskDispatchContext {
    private static final long serialVersionUID = 1L;

    private boolean taskPackageEntryRow;
    private Set<Long> subTaskIds;
    private Set<Long> executeOrgIds;
    /**
     * Has a setter but no getter here, so callers can fill it but cannot read it back through this
     * class.
     */
    private Set<Long> selDispatchedOrgIds;
    /**
     * The map is kept as passed, not copied, so entries the caller adds or removes after setting
     * it are seen by getTaskDispatchRecord.
     */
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

    /** Whether the whole task package is dispatched (its own rows, eb_taskdispatchsave.taskid the package). */
    public boolean isTaskPackageEntryRow() {
        return taskPackageEntryRow;
    }

    public Set<Long> getSubTaskIds() {
        return subTaskIds;
    }

    public Set<Long> getExecuteOrgIds() {
        return executeOrgIds;
    }

    public Map<String, DynamicObject> getTaskDispatchRecord() {
        return taskDispatchRecord;
    }
}
