package kd.epm.eb.common.pojo;

import java.util.LinkedList;

public class DbBatchCorePojo {
    private String sqlString;
    private LinkedList<Object> paramArrayList;
    private String entityNumberString;

    public LinkedList<Object> getParamArrayList() {
        return paramArrayList;
    }

    public void setParamArrayList(LinkedList<Object> paramArrayList) {
        this.paramArrayList = paramArrayList;
    }

    public String getEntityNumberString() {
        return entityNumberString;
    }

    public void setEntityNumberString(String entityNumberString) {
        this.entityNumberString = entityNumberString;
    }

    public void setSqlString(String sqlString) {
        this.sqlString = sqlString;
    }
}
