/*
 * Holds one task as a serializable value: its id, name, order, the TaskPackage object it belongs
 * to, a SubTaskStatusEnum state, and begin and end dates, each read and written through plain
 * accessors that check nothing. Because the package is kept as an object rather than an id,
 * serializing a TaskInfo carries its TaskPackage with it.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;
import java.util.Date;

import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

/**
 * A task (eb_task) of a package: its name, order, dates and whether it is enabled.
 */
public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * An int, so an unset order reads as 0, while an unset id reads as null.
     */
    private int seq;
    private TaskPackage taskPackage;
    /**
     * Stays null until set; nothing here gives it a default state.
     */
    private SubTaskStatusEnum subTaskStatus;
    private Date beginDate;
    private Date endDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public TaskPackage getTaskPackage() {
        return taskPackage;
    }

    public void setTaskPackage(TaskPackage taskPackage) {
        this.taskPackage = taskPackage;
    }

    public SubTaskStatusEnum getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(SubTaskStatusEnum subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
