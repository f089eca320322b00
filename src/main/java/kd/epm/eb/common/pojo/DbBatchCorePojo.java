/*
 * Carries one SQL statement, its parameters and an entity number, filled through setters that
 * return this for chaining.
 */
package kd.epm.eb.common.pojo;

import java.util.LinkedList;

public class DbBatchCorePojo {
    /**
     * Has a setter but no getter, unlike the other two fields.
     */
    private String sqlString;
    /**
     * Declared as a LinkedList rather than a List, so callers must pass that exact type.
     */
    private LinkedList<Object> paramArrayList;
    private String entityNumberString;

    public LinkedList<Object> getParamArrayList() {
        return paramArrayList;
    }

    public DbBatchCorePojo setParamArrayList(LinkedList<Object> paramArrayList) {
        this.paramArrayList = paramArrayList;
        return this;
    }

    public String getEntityNumberString() {
        return entityNumberString;
    }

    public DbBatchCorePojo setEntityNumberString(String entityNumberString) {
        this.entityNumberString = entityNumberString;
        return this;
    }

    public DbBatchCorePojo setSqlString(String sqlString) {
        this.sqlString = sqlString;
        return this;
    }
}
