package kd.epm.eb.common.pojo;

import kd.bos.orm.query.QFilter;

public class IdNameFieldPojo {
    private String entityNumberString;
    private String idFieldString;
    private String nameFieldString;
    private QFilter qFilter;

    public String getEntityNumberString() {
        return entityNumberString;
    }

    public void setEntityNumberString(String entityNumberString) {
        this.entityNumberString = entityNumberString;
    }

    public String getIdFieldString() {
        return idFieldString;
    }

    public void setIdFieldString(String idFieldString) {
        this.idFieldString = idFieldString;
    }

    public String getNameFieldString() {
        return nameFieldString;
    }

    public void setNameFieldString(String nameFieldString) {
        this.nameFieldString = nameFieldString;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
