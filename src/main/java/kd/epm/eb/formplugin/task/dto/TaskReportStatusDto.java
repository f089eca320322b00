/*
 * A serializable pair of a process's state text and its deadline, read and written through plain
 * getters and setters with no checks; both fields stay null until set.
 */
package kd.epm.eb.formplugin.task.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * State and deadline of one task process, counted per state tab.
 */
public class TaskReportStatusDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskState;
    private Date endDate;

    public String getTaskState() {
        return taskState;
    }

    public void setTaskState(String taskState) {
        this.taskState = taskState;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
