// Stand-in for the host platform: a row chosen in a list or an F7: its primary key, number, name and data.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object primaryKeyValue;
    private String number;
    private String name;
    private String billStatus;
    private final Map<String, Object> dataMap = new HashMap<>();

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public boolean isPkLongType() {
        return primaryKeyValue instanceof Long;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** The row's other values by field. */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue) + (number == null ? "" : " " + number) + (name == null ? "" : " " + name)
                + (dataMap.isEmpty() ? "" : " " + dataMap);
    }
}
