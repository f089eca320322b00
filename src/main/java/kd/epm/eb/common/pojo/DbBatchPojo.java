package kd.epm.eb.common.pojo;

import java.util.List;

public class DbBatchPojo {
    private String sqlString;
    private kd.bos.db.DBRoute dbRoute;
    private List<Object[]> paramArrayList;

    public DbBatchPojo setParamArrayList(List<Object[]> paramArrayList) {
        this.paramArrayList = paramArrayList;
        return this;
    }

    public List<Object[]> getParamArrayList() {
        return paramArrayList;
    }

    public DbBatchPojo setDbRoute(kd.bos.db.DBRoute dbRoute) {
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

    public kd.bos.db.DBRoute getDbRoute() {
        return dbRoute;
    }
}
