package kd.epm.eb.common.pojo;

import java.util.List;

public class DbBatchPojo {
    private String sqlString;
    private String dbRoute;
    private List<Object[]> paramArrayList;

    public void setParamArrayList(List<Object[]> paramArrayList) {
        this.paramArrayList = paramArrayList;
    }

    public List<Object[]> getParamArrayList() {
        return paramArrayList;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public void setSqlString(String sqlString) {
        this.sqlString = sqlString;
    }
}
