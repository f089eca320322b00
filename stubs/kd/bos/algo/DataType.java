// Stand-in for the host platform: the type of a data set's field.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The value converted to the type. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        if (type == StringType) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (type == IntegerType) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
