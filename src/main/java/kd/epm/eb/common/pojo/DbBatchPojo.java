package kd.epm.eb.common.pojo;

import java.util.List;

public class DbBatchPojo {
    private String sqlString;
    private String dbRoute;
    private List<Object[]> paramArrayList;

    public DbBatchPojo setParamArrayList(List<Object[]> paramArrayList) {
        this.paramArrayList = paramArrayList;
        return this;
    }

    public List<Object[]> getParamArrayList() {
        return paramArrayList;
    }

    public DbBatchPojo setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
        return this;
    }

    public DbBatchPojo setSqlString(String sqlString) {
        this.sqlString = sqlString;
        return this;
    }

    public String getSqlString() {
        return sqlString;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
