// Stand-in for the host platform: values of many entry rows set at once: per field, the value of each row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final Map<String, Map<Integer, Object>> values = new LinkedHashMap<>();
    private int rowCount;

    /** A setter whose addRow takes the values of these fields, in this order. */
    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public List<String> getFields() {
        return fields;
    }

    /** Adds a row with the values of the fields given to the constructor. */
    public void addRow(Object... rowValues) {
        int row = rowCount;
        for (int i = 0; i < rowValues.length && i < fields.size(); i++) {
            set(fields.get(i), rowValues[i], row);
        }
        rowCount = row + 1;
    }

    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        values.computeIfAbsent(field, k -> new LinkedHashMap<>()).put(row, value);
        rowCount = Math.max(rowCount, row + 1);
    }

    public Object get(String field, int row) {
        Map<Integer, Object> column = values.get(field);
        return column == null ? null : column.get(row);
    }

    /** The number of rows. */
    public int getCount() {
        return rowCount;
    }
}
