/*
 * Carries one adjustment record's values as a plain mutable bean: a position string, a dimension
 * JSON string, amounts held as untyped objects, attachments, a remark, an id, dates kept as
 * strings and a status. Every field is read and written only through its getter and setter, with
 * no checks or conversion, so callers decide the format of each value.
 */
package kd.epm.eb.common.adjrecord;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AdjustSaveDto {
    private int usage;
    private String posStr;
    private String adjdimensionjson;
    /**
     * The data and the two amounts are typed Object, so each holds whatever the caller stored, and
     * readers must cast or convert it themselves.
     */
    private Object data;
    private Object adjAmount;
    private Object lateramount;
    private DynamicObjectCollection attachments;
    private String adjRemark;
    /**
     * A primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long id;
    /**
     * Both dates are plain text, and no format is enforced on them here.
     */
    private String createDate;
    private String updateDate;
    private String status;

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public String getPosStr() {
        return posStr;
    }

    public void setPosStr(String posStr) {
        this.posStr = posStr;
    }

    public String getAdjdimensionjson() {
        return adjdimensionjson;
    }

    public void setAdjdimensionjson(String adjdimensionjson) {
        this.adjdimensionjson = adjdimensionjson;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getAdjAmount() {
        return adjAmount;
    }

    public void setAdjAmount(Object adjAmount) {
        this.adjAmount = adjAmount;
    }

    public Object getLateramount() {
        return lateramount;
    }

    public void setLateramount(Object lateramount) {
        this.lateramount = lateramount;
    }

    public DynamicObjectCollection getAttachments() {
        return attachments;
    }

    public void setAttachments(DynamicObjectCollection attachments) {
        this.attachments = attachments;
    }

    public String getAdjRemark() {
        return adjRemark;
    }

    public void setAdjRemark(String adjRemark) {
        this.adjRemark = adjRemark;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
