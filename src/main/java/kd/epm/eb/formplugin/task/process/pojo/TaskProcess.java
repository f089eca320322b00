/*
 * Serializable record of one task process. It links a TaskInfo, and through it the task's package,
 * to an org id and a template id, and carries a state string and lists of executor and watcher
 * user ids. Accessors only store and return what they are given.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * One task process (eb_taskprocess): a task of an org and template, its state, executors and
 * watchers.
 */
public class TaskProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private TaskInfo taskInfo;
    private Long orgId;
    private Long tempId;
    /**
     * A plain String, not a TaskStatus; nothing in this class maps it to one of the monitor's
     * state columns.
     */
    private String status;
    /**
     * The setters keep the given list itself, so later changes the caller makes to that list show
     * through the getter; both lists are null until set.
     */
    private List<Long> execUsersId;
    private List<Long> watchUsersId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Long> getExecUsersId() {
        return execUsersId;
    }

    public void setExecUsersId(List<Long> execUsersId) {
        this.execUsersId = execUsersId;
    }

    public List<Long> getWatchUsersId() {
        return watchUsersId;
    }

    public void setWatchUsersId(List<Long> watchUsersId) {
        this.watchUsersId = watchUsersId;
    }
}
