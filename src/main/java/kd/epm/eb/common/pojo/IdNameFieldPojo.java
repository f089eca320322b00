/*
 * Names an entity by its number, the two fields on it read as id and name, and a QFilter from the
 * platform's ORM query API to limit the rows. All four are filled through chained setters.
 */
package kd.epm.eb.common.pojo;

import kd.bos.orm.query.QFilter;

public class IdNameFieldPojo {
    private String entityNumberString;
    private String idFieldString;
    private String nameFieldString;
    /**
     * May stay null; getQFilter returns whatever was set, null included.
     */
    private QFilter qFilter;

    public String getEntityNumberString() {
        return entityNumberString;
    }

    public IdNameFieldPojo setEntityNumberString(String entityNumberString) {
        this.entityNumberString = entityNumberString;
        return this;
    }

    public String getIdFieldString() {
        return idFieldString;
    }

    public IdNameFieldPojo setIdFieldString(String idFieldString) {
        this.idFieldString = idFieldString;
        return this;
    }

    public String getNameFieldString() {
        return nameFieldString;
    }

    public IdNameFieldPojo setNameFieldString(String nameFieldString) {
        this.nameFieldString = nameFieldString;
        return this;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public IdNameFieldPojo setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
        return this;
    }
}
