// Stand-in for the host platform: a row of a data set, read by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    int size();

    default String getString(String field) {
        return text(get(field));
    }

    default String getString(int index) {
        return text(get(index));
    }

    default Long getLong(String field) {
        return longOf(get(field));
    }

    default Long getLong(int index) {
        return longOf(get(index));
    }

    default Integer getInteger(String field) {
        return intOf(get(field));
    }

    default Integer getInteger(int index) {
        return intOf(get(index));
    }

    default Boolean getBoolean(String field) {
        Object value = get(field);
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        return value instanceof Boolean ? (Boolean) value : "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    default BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    default Date getDate(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Date ? (Date) value : new Date(((Number) value).longValue());
    }

    default Timestamp getTimestamp(String field) {
        Date date = getDate(field);
        return date == null ? null : date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
    }

    static String text(Object value) {
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    static Integer intOf(Object value) {
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    static Long longOf(Object value) {
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
