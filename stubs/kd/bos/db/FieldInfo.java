// Stand-in for the host platform: a column of a database table.
package kd.bos.db;

import java.io.Serializable;

public class FieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The column's type name in lower case, e.g. "timestamp", "varchar(50)". */
    public String getDataType() {
        return dataType;
    }
}
