// Stand-in for the suite's shared services: one to-do item of a distribution batch (a record sent to the receiver, with its snapshot).
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McToDoListBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long bizId;
    private String bizNumber;
    private String entityNumber;
    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The record's snapshot, as JSON. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
