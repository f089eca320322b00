/*
 * Carries a SQL statement, the DBRoute of the database it targets and a list of parameter arrays
 * for it, set through chained setters.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

import kd.bos.db.DBRoute;

public class DbBatchPojo {
    private String sqlString;
    private DBRoute dbRoute;
    /**
     * Unlike DbBatchCorePojo, which keeps one LinkedList of single parameters, this holds one
     * Object[] per entry.
     */
    private List<Object[]> paramArrayList;

    public DbBatchPojo setParamArrayList(List<Object[]> paramArrayList) {
        this.paramArrayList = paramArrayList;
        return this;
    }

    public List<Object[]> getParamArrayList() {
        return paramArrayList;
    }

    public DbBatchPojo setDbRoute(DBRoute dbRoute) {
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

    public DBRoute getDbRoute() {
        return dbRoute;
    }
}
