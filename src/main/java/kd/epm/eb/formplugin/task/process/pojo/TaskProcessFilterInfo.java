package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;
import java.util.Set;

/**
 * Which task processes the task monitor details show: the state column clicked, and the task
 * packages, tasks and orgs of the row.
 */
public class TaskProcessFilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private TaskStatus targetStatus;
    private Set<Long> taskPackageIds;
    private Set<Long> taskIds;
    private Set<Long> orgIds;

    public TaskStatus getTargetStatus() {
        return targetStatus;
    }

    public void setTargetStatus(TaskStatus targetStatus) {
        this.targetStatus = targetStatus;
    }

    public Set<Long> getTaskPackageIds() {
        return taskPackageIds;
    }

    public void setTaskPackageIds(Set<Long> taskPackageIds) {
        this.taskPackageIds = taskPackageIds;
    }

    public Set<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(Set<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
