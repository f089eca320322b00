/*
 * Serializable holder of a task package's id, name and number, and the ids of its business model
 * and org view, with plain accessors and no checks.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;

/**
 * A task package (eb_tasklist) the task monitor shows: its business model and org view.
 */
public class TaskPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * The business model and org view are kept only as Long ids, not as loaded objects, and read
     * as null until set.
     */
    private Long bizModelId;
    private Long orgViewId;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }
}
